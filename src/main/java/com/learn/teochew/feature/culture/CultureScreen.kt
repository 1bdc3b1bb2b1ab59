/*
 * Shows cultural content grouped by category. A horizontally scrolling row of tabs picks a
 * category, and a lazy list below shows that category's items as cards with an image, a title and
 * paragraphs. The selection is kept as a category id, and the category itself is looked up again
 * from CultureData.categories on each composition.
 */
package com.learn.teochew.feature.culture

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.learn.teochew.ui.components.AssetImage
import com.learn.teochew.ui.components.DetailTopBar
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.AppColors
import com.learn.teochew.ui.theme.appBackgroundBrush

/** 潮汕文化：选一个类别，读它的条目（图片、标题、两段正文）。 */
@Composable
fun CultureScreen(onBack: () -> Unit) {
    // Starts at the first category. first() throws when categories is empty, so the data must hold
    // at least one. The id is saved, so the selection survives recreation.
    var selectedId by rememberSaveable { mutableStateOf(CultureData.categories.first().id) }
    // first with a predicate throws if no category has the saved id, so ids must stay stable
    // between saving and restoring state.
    val category = CultureData.categories.first { it.id == selectedId }

    Column(Modifier.fillMaxSize().background(appBackgroundBrush())) {
        DetailTopBar("潮汕文化", onBack = onBack)
        // horizontalScroll lets the tab row extend past the screen width. Because padding comes
        // after the scroll, it pads the scrolled content rather than the visible window.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            CultureData.categories.forEach { tab ->
                val selected = tab.id == selectedId
                Row(
                    Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(if (selected) AppColors.primary else AdaptiveColors.cardBackground)
                        .clickable(role = Role.Tab) { selectedId = tab.id }
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                        .testTag("culture.category.${tab.id}"),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Selected tabs invert their colours: white content on primary, otherwise
                    // primary text on the card background.
                    val color = if (selected) Color.White else AdaptiveColors.textPrimary
                    Icon(tab.icon, contentDescription = null, tint = color)
                    Text(tab.name, color = color, fontSize = 15.sp)
                }
            }
        }
        LazyColumn(
            Modifier.fillMaxSize().testTag("culture.items"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Item ids are used as list keys, so they must be unique within a category; the lazy
            // list rejects duplicate keys.
            items(category.items, key = { it.id }) { item ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(AdaptiveColors.cardBackground)
                ) {
                    // The image is fixed at 16:9 of the full width and cropped to fill that box.
                    AssetImage(item.imageName, Modifier.fillMaxWidth().aspectRatio(16f / 9f), contentScale = ContentScale.Crop)
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(item.title, color = AdaptiveColors.textPrimary, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                        // Paragraphs are separated by a blank line. "A\n\nB" gives two Text
                        // blocks, a single "\n" stays inside one block, and a trailing "\n\n" adds
                        // an empty last block.
                        item.content.split("\n\n").forEach { paragraph ->
                            Text(paragraph, color = AdaptiveColors.textSecondary, fontSize = 15.sp, lineHeight = 24.sp)
                        }
                    }
                }
            }
        }
    }
}
