/*
 * Serializable verification-code payload; expireTime falls back to 10 when the field is missing.
 */
package com.learn.teochew.core.network

import kotlinx.serialization.Serializable

@Serializable
data class EmailVerificationCodeData(
    val expireTime: Int = 10
)
