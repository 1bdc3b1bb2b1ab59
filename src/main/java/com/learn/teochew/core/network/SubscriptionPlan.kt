/*
 * Holds one subscription plan decoded with kotlinx.serialization, mapping JSON keys to properties
 * with defaults so absent keys still decode.
 */
package com.learn.teochew.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing originalPrice or payablePrice defaults to the decoded price, so
 * {"planType":"x","price":30.0} gives both 30.0, and with no price all three are 0.0.
 */
@Serializable
data class SubscriptionPlan(
    @SerialName("planType") val planType: String,
    @SerialName("price") val price: Double = 0.0,
    @SerialName("originalPrice") val originalPrice: Double = price,
    @SerialName("payablePrice") val payablePrice: Double = price,
    @SerialName("discountPrice") val discountPrice: Double? = null,
    @SerialName("discountApplied") val discountApplied: Boolean = false,
    @SerialName("discountCode") val discountCode: String? = null,
    @SerialName("currency") val currency: String = "CNY",
    @SerialName("productName") val productName: String = "",
    @SerialName("description") val description: String = "",
    @SerialName("validityPeriod") val validityPeriod: Int = 0,
)
