/*
 * Wraps a serializable plan list; an absent plans key decodes as an empty list.
 */
package com.learn.teochew.core.network

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionPlansData(
    val plans: List<SubscriptionPlan> = emptyList()
)
