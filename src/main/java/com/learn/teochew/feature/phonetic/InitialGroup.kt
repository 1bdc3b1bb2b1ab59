package com.learn.teochew.feature.phonetic

import androidx.compose.ui.graphics.Color

/** A group header with its rows of initials. */
data class InitialGroup(
    val title: String,
    val description: String,
    val accentColor: Color,
    val rows: List<InitialRow>
)
