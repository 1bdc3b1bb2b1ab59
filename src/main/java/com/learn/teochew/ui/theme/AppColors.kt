/*
 * Holds the app's fixed palette as private constants, and exposes each one only through a
 * read-only getter. AdaptiveColors chooses between cardLight and cardDark, and uses textTitle and
 * textSubtitle, based on the theme.
 */
package com.learn.teochew.ui.theme

import androidx.compose.ui.graphics.Color

object AppColors {
    private val Primary = Color(0xFF5F73FC)
    val primary: Color get() = Primary

    private val Favorite = Color(0xFFFF6666)
    val favorite: Color get() = Favorite

    private val CardLight = Color.White
    val cardLight: Color get() = CardLight

    private val CardDark = Color(0xFF262626)
    val cardDark: Color get() = CardDark

    private val TextTitle = Color(0xFF333333)
    val textTitle: Color get() = TextTitle

    private val TextSubtitle = Color(0xFF666666)
    val textSubtitle: Color get() = TextSubtitle

    private val TextTertiary = Color(0xFF999999)
    val textTertiary: Color get() = TextTertiary

    /**
     * Each gradient has three colour stops. The getter returns the same list instance on every
     * read, so all callers share one list and do not get their own copy.
     */
    private val BgGradientLight = listOf(Color(0xFFE1F5FE), Color(0xFFFFF8E1), Color.White)
    val bgGradientLight: List<Color> get() = BgGradientLight

    private val BgGradientDark = listOf(Color(0xFF1A1A33), Color(0xFF262626), Color(0xFF0D0D0D))
    val bgGradientDark: List<Color> get() = BgGradientDark

    private val SettingsGradientLight = listOf(Color(0xFFEEE9FA), Color(0xFFE9F2FD), Color(0xFFF5F5F5))
    val settingsGradientLight: List<Color> get() = SettingsGradientLight
}
