package com.learn.teochew.core.audio

import java.io.IOException
import java.net.NoRouteToHostException
import java.net.UnknownHostException

/**
 * Wraps a failed audio request's IOException. The cause is a non-null IOException, so the
 * cause-chain walk always starts from it.
 */
class AudioNetworkException(cause: IOException) : IOException("Audio network request failed", cause) {
    /**
     * Treats the stream as unavailable if that was already observed, or if an
     * UnknownHostException / NoRouteToHostException appears within the first
     * 8 levels of the cause chain.
     */
    fun indicatesUnavailableNetwork(observedUnavailable: Boolean): Boolean = observedUnavailable
        || generateSequence<Throwable>(cause) { it.cause }
            .take(8)
            .any { it is UnknownHostException || it is NoRouteToHostException }
}
