package com.learn.teochew.core.network

import kotlinx.serialization.Serializable

/** 微信 App 支付的预支付参数，逐项填入 PayReq。 */
@Serializable
data class WechatAppPayParams(
    val appId: String,
    val partnerId: String,
    val prepayId: String,
    val packageValue: String,
    val nonceStr: String,
    val timeStamp: String,
    val sign: String,
)
