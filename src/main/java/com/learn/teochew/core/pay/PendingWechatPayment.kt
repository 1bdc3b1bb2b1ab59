/*
 * One saved WeChat order; createdAt holds epoch milliseconds taken at save time.
 */
package com.learn.teochew.core.pay

data class PendingWechatPayment(
    val orderId: String,
    val userId: String,
    val planType: String,
    val createdAt: Long,
)
