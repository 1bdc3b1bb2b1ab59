/*
 * Holds the back-arrow icon for challenge screens as a stored composable lambda. It can be passed
 * straight into an icon slot and is tinted with ChallengeColors.ink.
 */
package com.learn.teochew.feature.challenge

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Suppress("FunctionName")
internal object ChallengeIcons {
    /**
     * The second argument is the accessibility content description. The AutoMirrored arrow flips
     * direction in right-to-left layouts.
     */
    internal val back: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            "返回",
            tint = ChallengeColors.ink,
        )
    }
}
