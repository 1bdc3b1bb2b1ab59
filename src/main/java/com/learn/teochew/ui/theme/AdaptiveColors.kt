/*
 * Picks day or night colours for cards, text, the search field and unselected tabs by reading
 * localAppDarkTheme.current each time a property is read. The light and card colours come from
 * AppColors. These getters can only be called from composable code, and they give a new value
 * whenever the theme flag changes.
 */
package com.learn.teochew.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/**
 * 自适应颜色对象 - 用于在日间/夜间模式下选择合适的颜色
 */
object AdaptiveColors {
    val cardBackground: Color
        @Composable @ReadOnlyComposable
        get() = if (localAppDarkTheme.current) AppColors.cardDark else AppColors.cardLight

    val textPrimary: Color
        @Composable @ReadOnlyComposable
        get() = if (localAppDarkTheme.current) Color.White else Color(0xFF1C1B1F)

    val textSecondary: Color
        /**
         * Dark mode uses white at 60% alpha, the same value as cardSubtitle and tabUnselected, so
         * these colours blend with whatever background lies beneath them.
         */
        @Composable @ReadOnlyComposable
        get() = if (localAppDarkTheme.current) Color.White.copy(alpha = 0.6f) else Color(0xFF8A8A8E)

    val cardTitle: Color
        @Composable @ReadOnlyComposable
        get() = if (localAppDarkTheme.current) Color.White.copy(alpha = 0.9f) else AppColors.textTitle

    val cardSubtitle: Color
        @Composable @ReadOnlyComposable
        get() = if (localAppDarkTheme.current) Color.White.copy(alpha = 0.6f) else AppColors.textSubtitle

    val searchFieldBackground: Color
        @Composable @ReadOnlyComposable
        get() = if (localAppDarkTheme.current) Color.White.copy(alpha = 0.1f) else Color.Black.copy(alpha = 0.05f)

    val tabUnselected: Color
        @Composable @ReadOnlyComposable
        get() = if (localAppDarkTheme.current) Color.White.copy(alpha = 0.6f) else Color(0xFF555555)
}
