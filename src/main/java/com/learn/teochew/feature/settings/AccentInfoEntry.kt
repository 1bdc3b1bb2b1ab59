package com.learn.teochew.feature.settings

/**
 * Pairs a label with its content text; visible only within this file.
 */
private data class AccentInfoEntry(val label: String, val content: String)
