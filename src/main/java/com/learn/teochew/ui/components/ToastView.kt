/*
 * Shows a full-screen overlay that slides a rounded toast in at the top centre whenever
 * ToastManager holds a message, and hides it when the message turns null. It reads the message
 * state on each recomposition and keeps no state of its own.
 */
package com.learn.teochew.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 全局 Toast 显示层，显示在顶部并避开状态栏
 */
@Composable
fun GlobalToastOverlay() {
    // Collecting as state makes the overlay recompose on each new message, so showing or clearing
    // a toast only needs ToastManager's value to change.
    val message by ToastManager.message.collectAsState()
    Box(modifier = Modifier.fillMaxSize()) {
        // The offsets of -it/2 start and end the toast half its own height above its resting
        // place, so a 40 px tall toast slides in from 20 px higher. The 48 dp top padding is added
        // below the status bar inset.
        AnimatedVisibility(
            visible = message != null,
            enter = fadeIn() + slideInVertically(initialOffsetY = { -it / 2 }),
            exit = fadeOut() + slideOutVertically(targetOffsetY = { -it / 2 }),
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(start = 24.dp, top = 48.dp, end = 24.dp)
        ) {
            // orEmpty gives an empty string for null, because this content is still composed
            // during the exit animation after message has become null.
            Text(
                text = message.orEmpty(),
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.Black.copy(alpha = 0.75f))
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                color = Color.White,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
