package com.learn.teochew.feature.home

// MARK: - Song Model
internal data class TeochewSong(
    val title: String,
    val artist: String,
    val neteaseId: String,
    val coverImageName: String,
)
