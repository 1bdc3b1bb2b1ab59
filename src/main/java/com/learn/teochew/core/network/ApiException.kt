package com.learn.teochew.core.network

import java.io.IOException
import kotlinx.serialization.SerializationException

/**
 * A cloud function that answered with a failure; code is the server's code (e.g. 401, 404, 409).
 */
class ApiException(val code: Int, override val message: String) : Exception(message)

fun Throwable.toUserMessage(): String = when (this) {
    is ApiException -> message
    is IOException -> "网络连接失败，请检查网络后重试"
    is SerializationException -> "服务器数据解析失败，请稍后重试"
    else -> "操作失败，请稍后重试"
}
