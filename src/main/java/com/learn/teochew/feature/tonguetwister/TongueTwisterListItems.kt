/*
 * Static list-item composables for the tongue-twister screen: a banner image, a bold title with a
 * secondary line, and an audio-failure message. Each is an extension on LazyItemScope, so it can
 * only be called inside a lazy list item block. None holds state or takes parameters, and the
 * caller decides their order on screen.
 */
package com.learn.teochew.feature.tonguetwister

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.learn.teochew.ui.components.AssetImage
import com.learn.teochew.ui.theme.AdaptiveColors

@Composable
fun LazyItemScope.TongueTwisterBanner() {
    // The aspect ratio sets height from the full width, so 356dp wide gives about 200dp tall.
    // Clipping after sizing rounds the image's corners.
    AssetImage(
        name = "tongue_twister_banner",
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1.7768332f)
            .clip(RoundedCornerShape(18.dp))
    )
}

@Composable
fun LazyItemScope.TongueTwisterHeader() {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = "来练练，看看能不能顺口",
            color = AdaptiveColors.textPrimary,
            fontSize = 23.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "先听示范，再跟着念。从慢速开始，把每一句念清楚。",
            color = AdaptiveColors.textSecondary,
            fontSize = 15.sp,
            lineHeight = 23.sp
        )
    }
}

@Composable
fun LazyItemScope.TongueTwisterAudioError() {
    Text(
        text = "音频暂时无法播放，请再次点击“听示范”。",
        modifier = Modifier.testTag("tongueTwister.audioError"),
        color = AdaptiveColors.textSecondary,
        fontSize = 14.sp
    )
}
