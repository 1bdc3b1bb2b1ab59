package com.learn.teochew.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Brush

@Composable
@ReadOnlyComposable
fun appBackgroundBrush(): Brush = Brush.verticalGradient(
    if (LocalAppDarkTheme.current) AppColors.bgGradientDark else AppColors.bgGradientLight
)

/**
 * Settings has its own light gradient; in dark mode it shares the app background.
 */
@Composable
@ReadOnlyComposable
fun settingsBackgroundBrush(): Brush = Brush.verticalGradient(
    if (LocalAppDarkTheme.current) AppColors.bgGradientDark else AppColors.settingsGradientLight
)
