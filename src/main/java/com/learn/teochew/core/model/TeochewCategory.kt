/*
 * Holds one serializable category record: id, names, icon name, and a VIP flag.
 */
package com.learn.teochew.core.model

import kotlinx.serialization.Serializable

/**
 * Only id and name are required; other fields use defaults when omitted.
 */
@Serializable
data class TeochewCategory(
    val id: String,
    val name: String,
    val traditionalName: String? = null,
    val enName: String? = null,
    val iconName: String = "",
    val requiresVIP: Boolean = false
)
