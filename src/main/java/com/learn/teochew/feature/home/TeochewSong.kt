package com.learn.teochew.feature.home

// MARK: - Song Model
private data class TeochewSong(
    val title: String,
    val artist: String,
    val neteaseId: String,
    val coverImageName: String,
)
