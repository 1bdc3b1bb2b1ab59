package com.learn.teochew.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Rounded card with a light shadow; shadow also clips the content to the shape.
 */
@Composable
fun Modifier.cardStyle(cornerRadius: Dp = 16.dp): Modifier =
    shadow(elevation = 2.dp, shape = RoundedCornerShape(cornerRadius))
        .background(AdaptiveColors.cardBackground)
