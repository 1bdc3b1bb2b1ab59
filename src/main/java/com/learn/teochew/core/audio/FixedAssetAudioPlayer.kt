package com.learn.teochew.core.audio

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 播放打包在 assets 里的加密短音频（.tcaudio），一次一段：新的 play 取代正在播的那段。
 * [playingId] 是正在播放的那段的 id；播完、出错或停止后回到 null。
 * 只在主线程调用。
 */
class FixedAssetAudioPlayer(context: Context) {
    private val appContext = context.applicationContext
    private val gate = PlaybackRequestGate()
    private val currentId = MutableStateFlow<String?>(null)
    val playingId: StateFlow<String?> = currentId

    private var player: ExoPlayer? = null
    private var generation = 0L

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) finish(gate.takeCompletion(generation))
        }

        override fun onPlayerError(error: PlaybackException) {
            finish(gate.takeError(generation, error.message ?: error.errorCodeName))
        }
    }

    /** [onComplete] runs when the clip plays to its end, [onError] when it cannot be played; a stop or a newer play runs neither. */
    fun play(
        assetPath: String,
        id: String,
        speed: Float = 1f,
        onComplete: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        val exo = try {
            ensurePlayer()
        } catch (exception: Exception) {
            gate.cancel()
            currentId.value = null
            onError(exception.message ?: "音频播放失败")
            return
        }
        exo.stop()
        generation = gate.begin(onComplete, onError)
        currentId.value = id
        exo.setMediaItem(MediaItem.Builder().setUri(Uri.parse("asset:///$assetPath")).setMediaId(id).build())
        exo.playbackParameters = PlaybackParameters(speed)
        exo.prepare()
        exo.playWhenReady = true
    }

    fun stop() {
        gate.cancel()
        currentId.value = null
        player?.stop()
    }

    /** Frees the player; a later [play] builds a new one. */
    fun release() {
        stop()
        player?.release()
        player = null
    }

    private fun ensurePlayer(): ExoPlayer = player ?: ExoPlayer.Builder(appContext)
        .setMediaSourceFactory(DefaultMediaSourceFactory(EncryptedAssetDataSource.Factory(appContext)))
        .build()
        .also {
            it.addListener(listener)
            player = it
        }

    // Clears the state before the callback runs; a null callback is a stale or already finished request.
    private fun finish(callback: (() -> Unit)?) {
        if (callback == null) return
        currentId.value = null
        callback()
    }
}
