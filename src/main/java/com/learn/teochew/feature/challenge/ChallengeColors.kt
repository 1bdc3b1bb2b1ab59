/*
 * Gives the challenge screens fixed colors plus three colors that switch on the app's dark-theme
 * flag. Those three getters read a composition local, so they work only inside composition.
 */
package com.learn.teochew.feature.challenge

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.learn.teochew.ui.theme.localAppDarkTheme

object ChallengeColors {
    val navy = Color(0xFF30385E)
    val midnight = Color(0xFF212B52)
    val gold = Color(0xFFE8AB4F)
    val paleGold = Color(0xFFFFE3A6)
    val jade = Color(0xFF4DA391)
    val cream = Color(0xFFFFF7E8)
    val lavender = Color(0xFFA8ABF0)

    val surface: Color
        @Composable get() = if (localAppDarkTheme.current) Color(0xFF161626) else cream

    val ink: Color
        @Composable get() = if (localAppDarkTheme.current) cream else navy

    val success: Color
        @Composable get() = Color(if (localAppDarkTheme.current) 0xFF5ED9AB else 0xFF1C7D5C)
}
