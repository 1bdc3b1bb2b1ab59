package com.learn.teochew.core.network

import kotlinx.serialization.Serializable

/** 支付订单数据 */
@Serializable
data class PaymentOrderData(
    val orderId: String,
    val orderInfo: String,
    val planInfo: SubscriptionPlan? = null
)
