package com.learn.teochew.core.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * POSTs the request object to <teochew.cloud.url>/<functionName> (the property is read at each
 * call), with the session token, if any, as a Bearer Authorization header.
 */
object CloudFunctionClient {
    private val baseUrl: String get() = System.getProperty("teochew.cloud.url", "http://localhost:8080").trimEnd('/')
    private val client = OkHttpClient()

    val json: Json = Json { ignoreUnknownKeys = true }

    /**
     * Returns the envelope's data. A non-2xx status or an envelope code other than 200 throws
     * ApiException; transport failures throw IOException and a malformed reply SerializationException.
     */
    suspend fun call(functionName: String, data: JsonObject, token: String? = null): JsonElement =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url("$baseUrl/$functionName")
                .post(data.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .apply { token?.let { header("Authorization", "Bearer $it") } }
                .build()
            client.newCall(request).execute().use { response ->
                val reply = runCatching {
                    json.decodeFromString(CloudFunctionResponse.serializer(), response.body?.string().orEmpty())
                }
                if (!response.isSuccessful) {
                    throw ApiException(
                        response.code,
                        reply.getOrNull()?.message?.takeIf { it.isNotBlank() } ?: "服务器错误（${response.code}）",
                    )
                }
                val envelope = reply.getOrThrow()
                if (envelope.code != 200) throw ApiException(envelope.code, envelope.message)
                envelope.data
            }
        }
}
