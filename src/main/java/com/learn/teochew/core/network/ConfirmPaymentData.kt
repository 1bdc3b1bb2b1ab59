package com.learn.teochew.core.network

import kotlinx.serialization.Serializable

/** 支付确认结果；status 为 "success" 时支付已到账。 */
@Serializable
data class ConfirmPaymentData(
    val status: String,
    val reason: String? = null,
)
