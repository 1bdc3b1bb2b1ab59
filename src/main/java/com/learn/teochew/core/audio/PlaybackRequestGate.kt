/*
 * Holds at most one pending playback request, tagged with a rising generation number. Calling
 * begin replaces any earlier request. takeCompletion and takeError each hand out a callback only
 * for the current generation and clear it, so results from a superseded request are dropped.
 */
package com.learn.teochew.core.audio

class PlaybackRequestGate {
    private var generation = 0L
    private var request: Request? = null

    fun begin(onComplete: () -> Unit, onError: (String) -> Unit): Long {
        generation += 1
        request = Request(generation, onComplete, onError)
        return generation
    }

    fun isCurrent(generation: Long) = request?.generation == generation

    fun cancel() {
        request = null
    }

    fun takeCompletion(generation: Long): (() -> Unit)? = request
        ?.takeIf { it.generation == generation }
        ?.also { request = null }
        ?.onComplete

    /**
     * The message is bound into a no-argument closure, so both take methods return the same
     * callback type.
     */
    fun takeError(generation: Long, message: String): (() -> Unit)? = request
        ?.takeIf { it.generation == generation }
        ?.also { request = null }
        ?.let { current -> { current.onError(message) } }

    private data class Request(
        val generation: Long,
        val onComplete: () -> Unit,
        val onError: (String) -> Unit
    )
}
