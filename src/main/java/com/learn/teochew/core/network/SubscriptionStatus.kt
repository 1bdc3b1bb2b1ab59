/*
 * Holds a user's serializable subscription state; each field has a default, so absent keys still
 * decode.
 */
package com.learn.teochew.core.network

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionStatus(
    val isSubscribed: Boolean = false,
    val subscription: SubscriptionDetail? = null,
    val userSubscriptionStatus: String = "none",
    val userSubscriptionPlan: String? = null,
    val userSubscriptionExpireTime: String? = null
)
