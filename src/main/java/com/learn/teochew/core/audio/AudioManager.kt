/*
 * Plays the app's audio on the main thread: phrase recordings, optionally preceded by a Mandarin
 * TTS reading, common clips from bundled assets, and phonetic clips from raw resources. Each play
 * call first invalidates whatever is playing and takes a fresh token from the request registry.
 * Later steps, coroutines and listeners check that token and drop out once a newer request or
 * stopPlayback has replaced it. Phrase audio goes from accent selection through an optional TTS
 * utterance to the dictionary resolver, which yields a bundled asset or a cached download, and
 * then to one shared ExoPlayer. init must run before any other call, because the context and
 * resolver are lateinit.
 */
package com.learn.teochew.core.audio

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import com.learn.teochew.core.data.AppSettingsManager
import com.learn.teochew.core.data.AudioSettingsManager
import com.learn.teochew.core.data.SubscriptionManager
import com.learn.teochew.core.data.TeochewDataStore
import com.learn.teochew.core.data.UserManager
import com.learn.teochew.core.network.NetworkStatusMonitor
import com.learn.teochew.core.privacy.PrivacyConsentManager
import com.learn.teochew.ui.components.ToastManager

import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object AudioManager {
    private const val AUDIO_EXT = ".tcaudio"
    private lateinit var appContext: Context
    private lateinit var dictionaryResolver: DictionaryAudioResolver
    private val mainHandler = Handler(Looper.getMainLooper())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val requests = PlaybackRequestRegistry()

    private var player: ExoPlayer? = null
    private var playerListener: Player.Listener? = null
    private var phoneticPlayer: MediaPlayer? = null
    private var downloadJob: Job? = null
    /**
     * Extra plays still owed after the current one ends; reset to 0 by every invalidation.
     */
    private var remainingRepeats = 0
    /**
     * True from the start of a remote resolve until ExoPlayer first reports playing; while set,
     * going to the background stops the request.
     */
    private var preparingRemotePlayback = false
    /**
     * Volatile because the resolver's permission lambda may read it outside the main thread.
     */
    @Volatile private var appForeground = false
    /**
     * Play or pause intent; copied into playWhenReady on prepare and on each repeat, so a paused
     * request stays paused.
     */
    private var wantsPlayback = false
    /**
     * Access check for the current request, re-run before each stage and on resume; beginRequest
     * resets it to always allow.
     */
    private var activeAccess: () -> Boolean = { true }

    private var tts: TextToSpeech? = null
    private var ttsReady = false
    private var ttsUtteranceId: String? = null
    private var ttsCompletion: (() -> Unit)? = null
    /**
     * Bumped on every TTS bind so init callbacks from replaced engines can be told apart.
     */
    private var ttsBinding = 0L
    /**
     * Caches asset listings per folder, including empty results from failed lookups, so a folder
     * is listed once per process.
     */
    private val folderCache = mutableMapOf<String, Set<String>>()

    private val _currentPlayingId = MutableStateFlow<String?>(null)
    val currentPlayingId: StateFlow<String?> = _currentPlayingId

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying

    val isTtsReady: Boolean get() = ttsReady

    fun setAppForeground(foreground: Boolean) = onMain {
        appForeground = foreground
        // Only a pending download or a speaking TTS utterance is stopped; audio ExoPlayer has
        // already started keeps going.
        if (!foreground && (preparingRemotePlayback || ttsUtteranceId != null)) stopPlayback()
    }

    fun init(context: Context) {
        appContext = context.applicationContext
        // Downloads live under cacheDir/OSSAudio; playResolved builds cache URIs relative to this
        // same directory.
        val store = OssAudioStore(
            OssAudioConfiguration(),
            File(appContext.cacheDir, "OSSAudio"),
            EncryptedAudioValidator::validate
        )
        // An accent's resource counts as bundled only when its file name is in that accent's asset
        // folder listing.
        dictionaryResolver = DictionaryAudioResolver(store) { resource ->
            filesIn(resource.accent.folderName).contains(resource.fileName)
        }
        bindTtsEngine(null)
    }

    private fun configureTtsIfReady(status: Int) {
        // Unavailable Simplified Chinese data also leaves the engine not ready, so playPhrase
        // skips the Mandarin step.
        ttsReady = status == TextToSpeech.SUCCESS
        if (!ttsReady) return
        val langResult = tts?.setLanguage(Locale.SIMPLIFIED_CHINESE)
        if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
            ttsReady = false
            return
        }
        // Done and error both go to completeTts, so the Teochew audio follows the TTS step whether
        // speech succeeded or not.
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) { }

            override fun onDone(utteranceId: String?) { completeTts(utteranceId) }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) { completeTts(utteranceId) }
        })
    }

    private fun completeTts(utteranceId: String?) {
        // Progress callbacks may come off the main thread; the id check drops callbacks for
        // utterances that invalidatePlayback or a newer request has cleared.
        mainHandler.post {
            if (utteranceId != null && utteranceId == ttsUtteranceId) {
                ttsUtteranceId = null
                val completion = ttsCompletion
                // The completion is cleared before it runs, so a duplicate done or error callback
                // cannot start playback twice.
                ttsCompletion = null
                completion?.invoke()
            }
        }
    }

    private fun bindTtsEngine(onResult: ((Boolean) -> Unit)?) {
        val binding = ++ttsBinding
        // The old engine is shut down and ttsReady drops to false until the new engine's init
        // callback reports.
        tts?.shutdown()
        ttsReady = false
        tts = TextToSpeech(appContext) { status -> mainHandler.post {
            // Ignore init callbacks from an engine that a later bind has replaced
            if (binding != ttsBinding) return@post
            configureTtsIfReady(status)
            onResult?.invoke(ttsReady)
        } }
    }

    fun refreshTtsReady(onResult: (Boolean) -> Unit) = onMain {
        // A callback given to a bind that another bind supersedes before init is never called.
        if (ttsReady) onResult(true) else bindTtsEngine(onResult)
    }

    /**
     * The player is built once and reused; its data source factory reads both asset and
     * audio-cache URIs.
     */
    private fun ensurePlayer(): ExoPlayer = player ?: ExoPlayer.Builder(appContext)
        .setMediaSourceFactory(DefaultMediaSourceFactory(EncryptedAssetDataSource.Factory(appContext)))
        .build().also { player = it }

    private fun finishPlayback(token: Long) {
        // Stale tokens are ignored, so a late callback from an older request cannot clear the
        // state of a newer one.
        if (!requests.isCurrent(token)) return
        _currentPlayingId.value = null
        _isPlaying.value = false
        wantsPlayback = false
        preparingRemotePlayback = false
        requests.complete(token)
    }

    private fun filesIn(folder: String): Set<String> {
        folderCache[folder]?.let { return it }
        return runCatching { appContext.assets.list("audio/$folder")?.toSet() }
            .getOrNull().orEmpty()
            .also { folderCache[folder] = it }
    }

    private fun hasSubscription(): Boolean =
        UserManager.isLoggedIn && SubscriptionManager.isSubscribed

    private fun canAccessPhrase(id: String): Boolean {
        // Lookup tries phrases, then dialogues, then proverbs; an id found in none is treated as
        // accessible.
        val phrase = TeochewDataStore.getPhrase(id)
            ?: TeochewDataStore.getDialogue(id)
            ?: TeochewDataStore.getProverbItem(id)
        return phrase == null || !TeochewDataStore.categoryRequiresVip(phrase.categoryId) || hasSubscription()
    }

    fun playPhrase(id: String, chinese: String? = null, completion: (() -> Unit)? = null) =
        playPhrase(id, chinese, null, completion)

    fun playPhrase(id: String, chinese: String?, onCancel: (() -> Unit)?, completion: (() -> Unit)?) = onMain {
        val token = beginRequest(completion, onCancel) ?: return@onMain
        val selectedAccent = AccentConfiguration.accent(AppSettingsManager.accentId.value)
        // A VIP accent without a subscription falls back to the default accent instead of failing.
        val requestedAccent = if (selectedAccent.requiresVIP && !hasSubscription()) AccentConfiguration.default else selectedAccent
        val resource = runCatching { DictionaryAudioResource(id, requestedAccent) }.getOrElse {
            // Posted rather than called inline, so the caller's completion runs after this call
            // returns.
            mainHandler.post { finishPlayback(token) }
            return@onMain
        }
        // Captured for this request; later stages and repeats re-check it, so losing a
        // subscription mid-request stops playback.
        activeAccess = { canAccessPhrase(id) && (!requestedAccent.requiresVIP || hasSubscription()) }
        if (!activeAccess()) {
            stopPlayback()
            return@onMain
        }
        _currentPlayingId.value = id

        val afterMandarin = { resolveAndPlay(resource, token) }
        // The Mandarin step needs the setting on, non-blank text and a ready engine; otherwise the
        // Teochew audio starts at once.
        if (AudioSettingsManager.playMandarinFirst.value && chinese?.isNotBlank() == true && ttsReady) {
            if (!appForeground) {
                stopPlayback()
                return@onMain
            }
            // The token in the id ties TTS callbacks to this request; invalidatePlayback clears
            // ttsUtteranceId, which orphans them.
            val utteranceId = "teochew_tts_$token"
            ttsUtteranceId = utteranceId
            ttsCompletion = afterMandarin
            // QUEUE_FLUSH drops any queued speech; a synchronous ERROR is routed through
            // completeTts so the Teochew audio still follows.
            if (tts?.speak(chinese, TextToSpeech.QUEUE_FLUSH, null, utteranceId) == TextToSpeech.ERROR) {
                completeTts(utteranceId)
            }
        } else {
            afterMandarin()
        }
    }

    private fun resolveAndPlay(resource: DictionaryAudioResource, token: Long) {
        if (!requests.isCurrent(token)) return
        if (!activeAccess()) {
            stopPlayback()
            return
        }
        // Bundled audio plays even in the background; only a network fetch requires the
        // foreground.
        dictionaryResolver.bundledResult(resource)?.let {
            playResolved(it, resource, token)
            return
        }

        if (!appForeground) {
            stopPlayback()
            return
        }
        preparingRemotePlayback = true
        var networkUnavailable = false
        // Only phrase and dialogue entries may be downloaded; proverb items are limited to what
        // the resolver finds without the download gate.
        val isDictionaryEntry = TeochewDataStore.getPhrase(resource.id) != null ||
            TeochewDataStore.getDialogue(resource.id) != null
        // A local copy keeps this coroutine checking its own request's rule even if activeAccess
        // is later reassigned.
        val canAccess = activeAccess
        downloadJob = scope.launch {
            try {
                // Arguments: the offline check, a hook that records the offline path was taken,
                // and the gate that permits downloading; the gate is re-read during the resolve.
                val result = dictionaryResolver.resolve(
                    resource,
                    { NetworkStatusMonitor.isUnavailable },
                    { networkUnavailable = true },
                    { isDictionaryEntry && appForeground && PrivacyConsentManager.isAgreed() && canAccess() }
                )
                // A newer request may have started while this suspended; its state must be left
                // alone.
                if (!requests.isCurrent(token)) return@launch
                downloadJob = null
                if (!canAccess() || !appForeground) {
                    stopPlayback()
                    return@launch
                }
                if (result == null) {
                    // The toast appears only when the result is null and the offline hook fired; a
                    // plain miss ends silently.
                    if (networkUnavailable) ToastManager.showToast("当前无网络，请连接网络后重试")
                    finishPlayback(token)
                } else playResolved(result, resource, token, networkUnavailable)
            } catch (_: CancellationException) {
                // Cancelled together with its request; nothing left to clean up
            } catch (_: Exception) {
                // Only the current request cleans up; an old one must not clear downloadJob that a
                // newer request now owns.
                if (requests.isCurrent(token)) {
                    downloadJob = null
                    finishPlayback(token)
                }
            }
        }
    }

    private fun playResolved(
        result: DictionaryAudioResolver.Result,
        resource: DictionaryAudioResource,
        token: Long,
        networkUnavailable: Boolean = false
    ) {
        if (!requests.isCurrent(token)) return
        if (!activeAccess()) {
            stopPlayback()
            return
        }
        if (networkUnavailable) {
            // The offline toast wins over the fallback toast, so one message is shown at most.
            ToastManager.showToast("当前无网络，已为你播放惠来口音")
        } else if (result.isFallback) {
            ToastManager.showToast("该短语暂无${resource.accent.displayName}口音，播放惠来口音")
        }
        // The play count includes the first play: a count of 3 gives 2 repeats, and 0 or 1 gives
        // none.
        remainingRepeats = (AudioSettingsManager.teochewPlayCount.value - 1).coerceAtLeast(0)
        // Cached files get a custom audio-cache URI whose path is relative to the store directory,
        // with forward slashes on every platform.
        val uri = when (val source = result.source) {
            is DictionaryAudioSource.Asset -> Uri.parse("asset:///${source.path}")
            is DictionaryAudioSource.Cached -> Uri.Builder()
                .scheme("audio-cache")
                .path(source.file.relativeTo(File(appContext.cacheDir, "OSSAudio")).invariantSeparatorsPath)
                .build()
        }
        startSource(uri, token)
    }

    fun playCommonAudio(name: String, completion: (() -> Unit)? = null) = onMain {
        val token = beginRequest(completion) ?: return@onMain
        val file = "$name$AUDIO_EXT"
        // A missing clip ends the request through a posted finish, as with a bad resource in
        // playPhrase.
        if (file !in filesIn("common")) {
            mainHandler.post { finishPlayback(token) }
            return@onMain
        }
        _currentPlayingId.value = name
        startSource(Uri.parse("asset:///audio/common/$file"), token)
    }

    fun playPhonetic(name: String) = onMain {
        val token = beginRequest(null) ?: return@onMain
        // getIdentifier returns 0 when no raw resource has this name.
        val resId = appContext.resources.getIdentifier(name, "raw", appContext.packageName)
        if (resId == 0) {
            finishPlayback(token)
            return@onMain
        }
        val player = MediaPlayer.create(appContext, resId)
        if (player == null) {
            finishPlayback(token)
            return@onMain
        }
        _currentPlayingId.value = name
        // Release is followed by clearing the field only if no newer player replaced it;
        // finishPlayback then ignores stale tokens.
        player.setOnCompletionListener {
            it.release()
            if (phoneticPlayer === it) phoneticPlayer = null
            finishPlayback(token)
        }
        player.setOnErrorListener { failed, _, _ ->
            failed.release()
            if (phoneticPlayer === failed) phoneticPlayer = null
            finishPlayback(token)
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        player.start()
        phoneticPlayer = player
        _isPlaying.value = true
    }

    private fun startSource(uri: Uri, token: Long) {
        if (!requests.isCurrent(token)) return
        // Covers a download that finished just as the app went to the background.
        if (preparingRemotePlayback && !appForeground) {
            stopPlayback()
            return
        }
        val exo = try {
            ensurePlayer()
        } catch (_: Exception) {
            finishPlayback(token)
            return
        }
        // The previous request's listener is removed so listeners do not build up on the shared
        // player.
        playerListener?.let(exo::removeListener)
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Only the natural end of the current request's media matters here; other state
                // changes are ignored.
                if (!requests.isCurrent(token) || playbackState != Player.STATE_ENDED) return
                if (!activeAccess()) { stopPlayback(); return }
                if (remainingRepeats > 0) {
                    remainingRepeats--
                    exo.seekTo(0)
                    exo.playWhenReady = wantsPlayback
                } else {
                    finishPlayback(token)
                }
            }

            override fun onPlayerError(error: PlaybackException) = finishPlayback(token)

            override fun onIsPlayingChanged(playing: Boolean) {
                if (requests.isCurrent(token)) {
                    _isPlaying.value = playing
                    // Once sound is actually playing, backgrounding no longer stops this request.
                    if (playing) preparingRemotePlayback = false
                }
            }
        }.also { playerListener = it }
        exo.addListener(listener)

        try {
            exo.setMediaItem(
                MediaItem.Builder()
                    .setUri(uri)
                    .setMediaId("request_$token")
                    .build()
            )
            // Speed is read per request, so a changed setting applies from the next source onward.
            exo.playbackParameters = PlaybackParameters(AudioSettingsManager.playbackSpeed.value)
            exo.prepare()
            exo.playWhenReady = wantsPlayback
        } catch (_: Exception) {
            finishPlayback(token)
        }
    }

    private fun beginRequest(onComplete: (() -> Unit)?, onCancel: (() -> Unit)? = null): Long? {
        // The registry's generation after invalidation becomes the new request's token.
        val token = invalidatePlayback()
        // If the registry refuses the token, the caller's onCancel runs and the caller gets null,
        // so nothing plays.
        if (!requests.register(token, onComplete ?: {}, onCancel ?: {})) {
            onCancel?.invoke()
            return null
        }
        activeAccess = { true }
        wantsPlayback = true
        return token
    }

    fun stopPlayback() = onMain { invalidatePlayback() }

    /**
     * The token is invalidated first, so callbacks fired by the stop calls below see a stale token
     * and do nothing.
     */
    private fun invalidatePlayback(): Long {
        val cancelled = requests.invalidate()
        val token = requests.generation
        downloadJob?.cancel()
        downloadJob = null
        // TTS state is cleared before tts.stop so any done or error callback from the stop finds
        // no matching id.
        ttsUtteranceId = null
        ttsCompletion = null
        tts?.stop()
        remainingRepeats = 0
        wantsPlayback = false
        preparingRemotePlayback = false
        // The listener is removed before player.stop so the stop's state changes do not reach it.
        playerListener?.let { player?.removeListener(it) }
        playerListener = null
        player?.stop()
        // Listeners are detached before release so the released player cannot call finishPlayback.
        phoneticPlayer?.setOnCompletionListener(null)
        phoneticPlayer?.setOnErrorListener(null)
        phoneticPlayer?.release()
        phoneticPlayer = null
        _currentPlayingId.value = null
        _isPlaying.value = false
        // The cancel callback runs last, after all state is reset, so it may safely start new
        // playback.
        cancelled?.invoke()
        return token
    }

    fun pause() = onMain {
        wantsPlayback = false
        player?.pause()
        phoneticPlayer?.pause()
    }

    fun resume() = onMain {
        // Resuming re-checks access, since a subscription may have lapsed while paused.
        if (!activeAccess()) stopPlayback() else {
            wantsPlayback = true
            player?.play()
            phoneticPlayer?.start()
        }
    }

    fun getCurrentPositionMs(): Long = player?.currentPosition ?: 0L

    /**
     * ExoPlayer reports an unknown duration as a negative value; that and a missing player both
     * give 0.
     */
    fun getDurationMs(): Long = player?.duration?.takeIf { it > 0 } ?: 0L

    fun seekTo(positionMs: Long) = onMain { player?.seekTo(positionMs) }

    private fun onMain(action: () -> Unit) {
        // Calls from other threads are posted, so there they return before the action has run.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
    }
}
