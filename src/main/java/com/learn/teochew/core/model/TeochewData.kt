package com.learn.teochew.core.model

import kotlinx.serialization.Serializable

/**
 * The main data bundle; the four poetry and proverb lists may be absent and then decode as null.
 */
@Serializable
data class TeochewData(
    val categories: List<TeochewCategory>,
    val phrases: List<TeochewPhrase>,
    val dialogueCategories: List<TeochewCategory>,
    val dialogues: List<TeochewPhrase>,
    val poetry: List<TeochewCategory>? = null,
    val poetryContent: List<TeochewPhrase>? = null,
    val proverb: List<TeochewCategory>? = null,
    val proverbContent: List<TeochewPhrase>? = null
)
