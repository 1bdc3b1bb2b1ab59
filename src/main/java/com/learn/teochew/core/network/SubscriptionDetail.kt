/*
 * Serializable record of a subscription's plan, status, times and order id.
 */
package com.learn.teochew.core.network

import kotlinx.serialization.Serializable

/**
 * Defaults make absent fields optional when decoding.
 */
@Serializable
data class SubscriptionDetail(
    val planType: String = "",
    val status: String = "",
    val startTime: String? = null,
    val expireTime: String? = null,
    val orderId: String? = null
)
