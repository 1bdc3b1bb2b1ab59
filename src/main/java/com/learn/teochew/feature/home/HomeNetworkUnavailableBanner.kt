/*
 * Draws a full-width, rounded, red-tinted row with a Wi-Fi-off icon and a fixed Chinese message
 * saying the network is unavailable. Its colors switch on LocalAppDarkTheme. The row merges its
 * children's semantics and is a polite live region, so screen readers announce it when it appears.
 * UI tests find it by the tag "home.networkUnavailable".
 */
package com.learn.teochew.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.learn.teochew.ui.theme.LocalAppDarkTheme

@Composable
fun HomeNetworkUnavailableBanner(modifier: Modifier = Modifier) {
    val isDark = LocalAppDarkTheme.current
    val contentColor = if (isDark) Color(0xFFFF8C8C) else Color(0xFFBF2929)
    val backgroundColor = if (isDark) {
        // In dark theme the background is 28% opaque, against 10% in light theme, so it stays
        // visible on a dark surface. Both are translucent over whatever lies behind.
        Color(0xFFB82E2E).copy(alpha = 0.28f)
    } else {
        Color(0xFFE62929).copy(alpha = 0.1f)
    }

    // The background comes before the padding, so the tint and rounded corners fill the padded
    // area too. Modifiers passed in by the caller apply outside all of these.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .testTag("home.networkUnavailable")
            .semantics(mergeDescendants = true) {
                liveRegion = LiveRegionMode.Polite
            }
            .background(backgroundColor, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The description is null because the merged text already carries the meaning. A
        // description here would be read twice.
        Icon(
            imageVector = Icons.Filled.WifiOff,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = contentColor,
        )
        // A weight of 1f gives the text all the width the icon leaves, so a long message wraps
        // instead of pushing the row wider.
        Text(
            text = "当前网络不可用，请检查你的网络设置。",
            modifier = Modifier.weight(1f),
            color = contentColor,
            fontSize = 13.sp,
        )
    }
}
