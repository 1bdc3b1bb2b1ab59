/*
 * Holds one serializable phrase record, tied to its category through categoryId.
 */
package com.learn.teochew.core.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from decoded input; id, categoryId and chinese are required.
 */
@Serializable
data class TeochewPhrase(
    val id: String,
    val categoryId: String,
    val chinese: String,
    val tChinese: String? = null,
    val english: String? = null,
    val teochewText: String = "",
    val teochew: String = "",
    val audioFileName: String? = null
)
