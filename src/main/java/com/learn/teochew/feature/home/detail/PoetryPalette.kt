/*
 * Picks colours for poetry screens: background and paper depend on both dark theme and nursery
 * mode, ink and sub-ink only on theme, and accent only on nursery mode.
 */
package com.learn.teochew.feature.home.detail

import androidx.compose.ui.graphics.Color

/**
 * Background, paper, ink and accent colours by dark theme and nursery mode.
 */
internal object PoetryPalette {
    /**
     * The combined nursery-and-dark case must stay first; if plain isNursery came first, dark
     * nursery screens would get the light colour.
     */
    fun bgColor(isDark: Boolean, isNursery: Boolean): Color = when {
        isNursery && isDark -> Color(0xFF241C17)
        isNursery -> Color(0xFFF0E3D1)
        isDark -> Color(0xFF1F1A14)
        else -> Color(0xFFEBDEC7)
    }
    fun paperColor(isDark: Boolean, isNursery: Boolean): Color = when {
        isNursery && isDark -> Color(0xFF3D3026)
        isNursery -> Color(0xFFFCF5E6)
        isDark -> Color(0xFF382E24)
        else -> Color(0xFFFAF2DE)
    }
    /**
     * Ink colours ignore nursery mode, so nursery and regular pages share text colours within each
     * theme.
     */
    fun inkColor(isDark: Boolean): Color = if (isDark) Color(0xFFEBD9B3) else Color(0xFF2E1F14)
    fun subInkColor(isDark: Boolean): Color = if (isDark) Color(0xFFA68C6B) else Color(0xFF806142)
    fun accentColor(isNursery: Boolean): Color = if (isNursery) Color(0xFFD1612E) else Color(0xFFBF261F)
}
