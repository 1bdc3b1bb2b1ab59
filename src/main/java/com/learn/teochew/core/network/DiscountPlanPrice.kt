/*
 * Serializable plan price record; discountApplied is false when the payload omits it.
 */
package com.learn.teochew.core.network

import kotlinx.serialization.Serializable

@Serializable
data class DiscountPlanPrice(
    val planType: String,
    val originalPrice: Double,
    val price: Double,
    val discountApplied: Boolean = false
)
