/*
 * Pairs one verse character string with a pinyin that may be null.
 */
package com.learn.teochew.feature.home.detail

internal data class VerseColumn(
    val character: String,
    val pinyin: String?
)
