package com.learn.teochew.core.network

import kotlinx.serialization.Serializable

/** 注销账号返回 */
@Serializable
data class CloseAccountData(
    val closed: Boolean = false
)
