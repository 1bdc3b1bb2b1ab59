/*
 * The two channels a purchase can be paid through: Alipay or WeChat.
 */
package com.learn.teochew.core.pay

enum class PaymentMethod { ALIPAY, WECHAT }
