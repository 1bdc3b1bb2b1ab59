package com.learn.teochew.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.learn.teochew.core.audio.AudioManager

/**
 * Bottom bar of the poetry screen: plays the poem's recording (audio/common/<categoryId>) with
 * play/pause, and steps to the previous/next poem through the callbacks.
 */
@Composable
fun PaperAudioPlayer(
    categoryId: String,
    paperColor: Color,
    inkGray: Color,
    accentColor: Color,
    canPlayPrevious: Boolean,
    canPlayNext: Boolean,
    onPlayPreviousClick: () -> Unit,
    onPlayNextClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val currentPlayingId by AudioManager.currentPlayingId.collectAsState()
    val isPlaying by AudioManager.isPlaying.collectAsState()
    val isCurrent = currentPlayingId == categoryId
    val playing = isCurrent && isPlaying

    // Switching to another poem stops the one this bar was playing.
    DisposableEffect(categoryId) {
        onDispose { if (AudioManager.currentPlayingId.value == categoryId) AudioManager.stopPlayback() }
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(paperColor, RoundedCornerShape(16.dp))
            .padding(horizontal = 24.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Filled.SkipPrevious,
            contentDescription = "上一首",
            modifier = Modifier.size(30.dp).clickable(enabled = canPlayPrevious, onClick = onPlayPreviousClick),
            tint = inkGray.copy(alpha = if (canPlayPrevious) 1f else 0.3f)
        )
        Box(
            modifier = Modifier
                .size(52.dp)
                .background(accentColor, CircleShape)
                .clickable {
                    when {
                        playing -> AudioManager.pause()
                        isCurrent -> AudioManager.resume()
                        else -> AudioManager.playCommonAudio(categoryId)
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = if (playing) "暂停" else "播放",
                modifier = Modifier.size(28.dp),
                tint = Color.White
            )
        }
        Icon(
            Icons.Filled.SkipNext,
            contentDescription = "下一首",
            modifier = Modifier.size(30.dp).clickable(enabled = canPlayNext, onClick = onPlayNextClick),
            tint = inkGray.copy(alpha = if (canPlayNext) 1f else 0.3f)
        )
    }
}
