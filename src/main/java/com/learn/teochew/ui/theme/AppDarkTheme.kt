package com.learn.teochew.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Whether the app draws in dark mode; App provides it, and false is the default. A field, because
 * the getter of the lower-case alias below would have the same JVM name, getLocalAppDarkTheme.
 */
@JvmField
val LocalAppDarkTheme = staticCompositionLocalOf { false }

/**
 * The same local under the lower-case name that AdaptiveColors, ChallengeColors and MainScreen use.
 */
val localAppDarkTheme get() = LocalAppDarkTheme
