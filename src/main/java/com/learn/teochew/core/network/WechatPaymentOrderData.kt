/*
 * Holds a WeChat payment order's id, status, expiry, app payment parameters and optional plan, for
 * kotlinx.serialization.
 */
package com.learn.teochew.core.network

import kotlinx.serialization.Serializable

/**
 * When decoded, a missing status becomes "pending" and a missing paymentMethod becomes "wechat";
 * appPayParams is required.
 */
@Serializable
data class WechatPaymentOrderData(
    val orderId: String,
    val status: String = "pending",
    val paymentMethod: String = "wechat",
    val expiresAt: String? = null,
    val appPayParams: WechatAppPayParams,
    val planInfo: SubscriptionPlan? = null,
)
