package com.learn.teochew.core.network

import kotlinx.serialization.Serializable

/** 支付渠道列表及默认渠道 */
@Serializable
data class PaymentChannelsData(
    val defaultMethod: String = "alipay",
    val methods: List<PaymentChannel> = emptyList()
)
