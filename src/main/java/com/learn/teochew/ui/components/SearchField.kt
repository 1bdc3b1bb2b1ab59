/*
 * Draws a one-line search field as a rounded pill with a search icon and a placeholder, built from
 * a BasicTextField and its decorationBox. The field keeps no text of its own: the caller passes
 * query in and receives each edit through onQueryChange, so the shown text changes only when the
 * caller feeds the new value back. The keyboard's action key is Search, and pressing it runs
 * onSearch, which does nothing by default.
 */
package com.learn.teochew.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.AppColors

/**
 * Single-line search pill; the keyboard's Search action calls onSearch.
 */
@Composable
fun SearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    onSearch: () -> Unit = {}
) {
    // The caller's modifier gets fillMaxWidth appended, so a width the caller set earlier in the
    // chain still limits the field; the text and cursor colours are read from the theme objects on
    // each recomposition.
    BasicTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier.fillMaxWidth(),
        singleLine = true,
        textStyle = TextStyle(color = AdaptiveColors.textPrimary, fontSize = 15.sp),
        cursorBrush = SolidColor(AppColors.primary),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearch() }),
        decorationBox = { innerTextField ->
            Row(
                modifier = Modifier
                    .background(AdaptiveColors.searchFieldBackground, CircleShape)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null contentDescription makes accessibility services treat the icon as
                // decoration.
                Icon(
                    Icons.Filled.Search,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = AdaptiveColors.textSecondary
                )
                Spacer(modifier = Modifier.width(8.dp))
                // The placeholder shows only while the field is empty.
                Box(modifier = Modifier.weight(1f)) {
                    // The check uses query, the caller's value, so the placeholder disappears as
                    // soon as the caller accepts the first character.
                    if (query.isEmpty()) {
                        Text(text = placeholder, color = AdaptiveColors.textSecondary, fontSize = 15.sp)
                    }
                    // The editable text is drawn after the placeholder in the same Box, so both
                    // start at the same spot and the cursor sits over the placeholder; weight(1f)
                    // gives the Box the row's width left after the icon and spacer.
                    innerTextField()
                }
            }
        }
    )
}
