/*
 * Holds a discount code's validation result: validity, benefit kind, plan, expiry and per-plan
 * prices.
 */
package com.learn.teochew.core.network

import kotlinx.serialization.Serializable

/**
 * Decoding needs only discountCode; missing fields take the defaults below.
 */
@Serializable
data class DiscountCodeValidationData(
    val discountCode: String,
    val valid: Boolean = false,
    val benefitType: String = "discount",
    val planType: String? = null,
    val membershipActivated: Boolean = false,
    val expireTime: String? = null,
    val plans: List<DiscountPlanPrice> = emptyList(),
)
