/*
 * Serializable WeChat order status; absent fields decode as pending, wechat, not activated, no
 * plan.
 */
package com.learn.teochew.core.network

import kotlinx.serialization.Serializable

@Serializable
data class WechatPaymentStatusData(
    val orderId: String,
    val status: String = "pending",
    val paymentMethod: String = "wechat",
    val subscriptionActivated: Boolean = false,
    val planType: String? = null
)
