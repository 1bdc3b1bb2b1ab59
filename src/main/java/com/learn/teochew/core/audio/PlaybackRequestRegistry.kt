/*
 * Tracks which playback token is current and holds its callbacks. invalidate advances the
 * generation and returns the previous cancellation callback for the caller to run. The caller
 * registers new callbacks under the new token, and complete runs the completion callback once for
 * that active token only.
 */
package com.learn.teochew.core.audio

class PlaybackRequestRegistry {
    var generation = 0L
        private set
    private var active = false
    private var completion: (() -> Unit)? = null
    private var cancellation: (() -> Unit)? = null

    fun invalidate(): (() -> Unit)? {
        generation += 1
        active = false
        val stop = cancellation
        completion = null
        cancellation = null
        return stop
    }

    fun register(
        token: Long,
        onComplete: () -> Unit,
        onCancel: () -> Unit
    ): Boolean {
        // A stale token is refused: after invalidate moves the generation from 3 to 4, registering
        // with token 3 returns false.
        if (token != generation) return false
        active = true
        completion = onComplete
        cancellation = onCancel
        return true
    }

    /**
     * Requiring active means a token is not current between invalidate and register, or after
     * complete.
     */
    fun isCurrent(token: Long) = active && token == generation

    fun complete(token: Long) {
        if (!isCurrent(token)) return
        active = false
        val callback = completion
        completion = null
        cancellation = null
        callback?.invoke()
    }
}
