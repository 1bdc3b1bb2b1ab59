/*
 * Ends a Compose disposable effect by calling AudioManager.stopPlayback once Compose disposes it,
 * for example on leaving composition.
 */
package com.learn.teochew.feature.home.detail

import androidx.compose.runtime.DisposableEffectResult
import com.learn.teochew.core.audio.AudioManager

internal class LetterDetailPlaybackDisposable : DisposableEffectResult {
    override fun dispose() {
        AudioManager.stopPlayback()
    }
}
