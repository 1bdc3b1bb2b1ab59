package com.learn.teochew.feature.settings

/**
 * Pairs a label with its content text.
 */
internal data class AccentInfoEntry(val label: String, val content: String)
