package com.learn.teochew.core.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * Envelope of every cloud-function reply; code 200 means success and data is the payload.
 */
@Serializable
data class CloudFunctionResponse(
    val code: Int,
    val message: String = "",
    val data: JsonElement = JsonNull,
)
