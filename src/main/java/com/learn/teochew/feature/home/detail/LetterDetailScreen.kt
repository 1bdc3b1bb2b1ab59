/*
 * Shows one letter looked up by id in TeochewDataStore. Its title goes in the top bar, and its
 * subtitle, body and optional note go in a scrolling column. An unknown id gives an empty title
 * and no body.
 */
package com.learn.teochew.feature.home.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.learn.teochew.core.data.TeochewDataStore
import com.learn.teochew.ui.components.DetailTopBar
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.appBackgroundBrush

/**
 * 侨批详情：标题、副标题、正文与注释。
 */
@Composable
fun LetterDetailScreen(navController: NavHostController, letterId: Int) {
    // The lookup is remembered per letterId, so it reruns only when the id changes, not on every
    // recomposition.
    val letter = remember(letterId) { TeochewDataStore.getLetter(letterId) }

    // Keyed on Unit, so it is set up once. The result of LetterDetailPlaybackDisposable is what
    // runs when the screen leaves the composition.
    DisposableEffect(Unit) {
        LetterDetailPlaybackDisposable()
    }

    Column(modifier = Modifier.fillMaxSize().background(appBackgroundBrush())) {
        DetailTopBar(title = letter?.title.orEmpty(), onBack = { navController.popBackStack() })
        if (letter != null) {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp)) {
                Text(letter.subtitle, color = AdaptiveColors.textSecondary, fontSize = 15.sp)
                Spacer(Modifier.height(16.dp))
                Text(letter.content, color = AdaptiveColors.textPrimary, fontSize = 17.sp, lineHeight = 28.sp)
                // Only an empty note is hidden; a note made of whitespace still gets its spacer
                // and text.
                if (letter.note.isNotEmpty()) {
                    Spacer(Modifier.height(16.dp))
                    Text(letter.note, color = AdaptiveColors.textSecondary, fontSize = 14.sp)
                }
            }
        }
    }
}
