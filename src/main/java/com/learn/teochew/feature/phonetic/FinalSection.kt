package com.learn.teochew.feature.phonetic

import androidx.compose.ui.graphics.Color

/**
 * A pronunciation section header.
 */
data class FinalSection(
    val number: Int,
    val title: String,
    val subtitle: String,
    val pills: List<FinalPill>,
    val accentColor: Color
)
