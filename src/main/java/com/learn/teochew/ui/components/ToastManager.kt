/*
 * Holds at most one toast text in a StateFlow that the UI observes. showToast sets the text and
 * launches a coroutine on a main-thread scope that clears it to null after the duration;
 * cancelling the previous coroutine first means only the latest call's timer runs.
 */
package com.learn.teochew.ui.components

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

object ToastManager {
    private val scope = MainScope()
    private var hideJob: Job? = null
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    /**
     * A newer toast replaces the shown one, and its timer replaces the old timer.
     */
    fun showToast(message: String, durationMs: Long = 2000L) {
        hideJob?.cancel()
        _message.value = message
        hideJob = scope.launch {
            delay(durationMs)
            _message.value = null
        }
    }
}
