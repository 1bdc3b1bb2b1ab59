package com.learn.teochew.core.network

import kotlinx.serialization.Serializable

/**
 * 用户信息。
 * last_login_time 可能为 null。
 */
@Serializable
data class UserInfo(
    val userId: String,
    val email: String = "",
    val phone: String = "",
    val username: String = "",
    val avatar: String? = null,
    val email_verified: Boolean = false,
    val phone_verified: Boolean = false,
    @Serializable(with = FlexibleDateStringSerializer::class)
    val last_login_time: String? = null,
    val token: String? = null,
)
