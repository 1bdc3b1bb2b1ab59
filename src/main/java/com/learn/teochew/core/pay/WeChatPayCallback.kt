/*
 * One WeChat payment result, stamped with creation time unless given.
 */
package com.learn.teochew.core.pay

data class WeChatPayCallback(
    val errCode: Int,
    val errStr: String?,
    val receivedAt: Long = System.currentTimeMillis(),
)
