package com.learn.teochew.feature.phonetic

/** A single reference row in a pronunciation table. */
data class InitialRow(
    val pinyin: String,
    val ipa: String,
    val example: String,
    val note: String,
    val contrast: Boolean,
    val audio: String
)
