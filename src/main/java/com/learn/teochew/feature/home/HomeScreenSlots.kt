/*
 * Keeps the network banner as a ready-made lambda on AnimatedVisibilityScope, so it can be passed
 * directly as AnimatedVisibility content. The lambda adds 16dp side padding and 4dp bottom
 * padding.
 */
package com.learn.teochew.feature.home

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object HomeScreenSlots {
    internal val networkUnavailableBanner: @Composable AnimatedVisibilityScope.() -> Unit =
        {
            HomeNetworkUnavailableBanner(
                modifier =
                    Modifier
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 4.dp),
            )
        }
}
