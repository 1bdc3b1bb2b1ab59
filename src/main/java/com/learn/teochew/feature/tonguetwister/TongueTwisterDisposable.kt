package com.learn.teochew.feature.tonguetwister

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.learn.teochew.core.audio.FixedAssetAudioPlayer

// When the effect leaves the composition, stops observing the lifecycle and
// releases the audio player.
class TongueTwisterDisposable(private val lifecycleOwner: LifecycleOwner, private val observer: LifecycleEventObserver, private val audio: FixedAssetAudioPlayer) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed before the player is released, so no lifecycle event reaches it
        // after release.
        lifecycleOwner.lifecycle.removeObserver(observer)
        audio.release()
    }
}
