/*
 * Downloads one audio resource into memory as a suspending call by bridging OkHttp's asynchronous
 * callback to a cancellable coroutine. The request URL comes from the configuration, and the
 * response must be HTTPS with status 200. The size limit is checked against the declared length
 * and again while streaming. Cancelling the coroutine cancels the HTTP call, and the read loop
 * also polls for cancellation. Errors reach the caller as thrown exceptions.
 */
package com.learn.teochew.core.audio

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The default client gives each connect and read its own timeout, caps the whole call with a total
 * timeout, does not follow redirects that switch between HTTP and HTTPS, and keeps no response
 * cache.
 */
class OssAudioDownloader(
    private val configuration: OssAudioConfiguration,
    private val calls: Call.Factory = OkHttpClient.Builder()
        .connectTimeout(configuration.requestTimeoutSeconds, TimeUnit.SECONDS)
        .readTimeout(configuration.requestTimeoutSeconds, TimeUnit.SECONDS)
        .callTimeout(configuration.totalTimeoutSeconds, TimeUnit.SECONDS)
        .followSslRedirects(false)
        .cache(null)
        .build()
) {
    suspend fun download(resource: DictionaryAudioResource): ByteArray {
        val failureLabel = "Audio request failed"
        return suspendCancellableCoroutine { continuation ->
            val request = Request.Builder()
                .url(configuration.url(resource))
                .header("Cache-Control", "no-store")
                .get()
                .build()
            val call = calls.newCall(request)
            // Cancelling the call makes OkHttp report a failure, which the isActive guards then
            // drop because the coroutine has already ended.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, error: IOException) {
                    // Once the continuation is cancelled or resumed it is no longer active, so
                    // late callbacks are ignored instead of resuming it twice.
                    if (continuation.isActive) {
                        continuation.resumeWithException(AudioNetworkException(error))
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // Any exception thrown inside becomes a failed Result, which resumeWith
                    // rethrows in the suspended caller.
                    val result = runCatching {
                        response.use { httpResponse ->
                            if (!httpResponse.request.url.isHttps || httpResponse.code != 200) {
                                throw IOException("$failureLabel (${httpResponse.code})")
                            }
                            val body = httpResponse.body ?: throw IOException("Empty audio response")
                            // contentLength is -1 when the server declares no length, so that case
                            // passes here and only the streaming loop enforces the limit.
                            val declaredLength = body.contentLength()
                            if (declaredLength > configuration.maximumFileSize) {
                                throw IOException("Audio response exceeds size limit")
                            }
                            body.byteStream().use { stream ->
                                val output = ByteArrayOutputStream()
                                val buffer = ByteArray(8 * 1_024)
                                while (true) {
                                    // Cancellation is checked before each 8 KiB read, so a
                                    // cancelled call stops within one buffer.
                                    if (call.isCanceled()) throw IOException("Audio request canceled")
                                    val read = try {
                                        stream.read(buffer)
                                    } catch (error: IOException) {
                                        throw AudioNetworkException(error)
                                    }
                                    if (read < 0) break
                                    // The check runs before writing, so output never grows past
                                    // the limit; with a limit of 100000, 95000 bytes held plus an
                                    // 8192-byte read throws.
                                    if (output.size() + read > configuration.maximumFileSize) {
                                        throw IOException("Audio response exceeds size limit")
                                    }
                                    output.write(buffer, 0, read)
                                }
                                output.toByteArray()
                            }
                        }
                    }
                    if (continuation.isActive) continuation.resumeWith(result)
                }
            })
        }
    }
}
