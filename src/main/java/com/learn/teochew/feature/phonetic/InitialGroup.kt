package com.learn.teochew.feature.phonetic

import androidx.compose.ui.graphics.Color

/** A group header with its rows of initials. */
data class InitialGroup(
    val name: String,
    val subtitle: String,
    val accent: Color,
    val items: List<InitialRow>
)
