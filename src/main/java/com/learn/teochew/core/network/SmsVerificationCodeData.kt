/*
 * Serializable pair of integer timing fields; the defaults of 5 and 60 apply whenever their keys
 * are absent.
 */
package com.learn.teochew.core.network

import kotlinx.serialization.Serializable

@Serializable
data class SmsVerificationCodeData(
    val expireTime: Int = 5,
    val retryAfter: Int = 60
)
