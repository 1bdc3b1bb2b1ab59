package com.learn.teochew.feature.phonetic

import androidx.compose.ui.graphics.Color

/**
 * A pronunciation section header.
 */
data class FinalSection(
    val groupIndex: Int,
    val name: String,
    val subtitle: String,
    val items: List<FinalPill>,
    val accent: Color
)
