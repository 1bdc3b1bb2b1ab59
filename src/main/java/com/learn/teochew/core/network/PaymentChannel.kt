package com.learn.teochew.core.network

import kotlinx.serialization.Serializable

/** 支付渠道 */
@Serializable
data class PaymentChannel(val id: String, val enabled: Boolean = false)
