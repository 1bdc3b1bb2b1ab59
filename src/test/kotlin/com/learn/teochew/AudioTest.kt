/*
 * Robolectric tests of phrase, accent, speech and phonetic playback, each driven through the real
 * UI from the app's start. Every test starts AudioServerStub on one port chosen for the whole
 * class and passed to the app through a system property, registers a pass-through decoder for
 * audio/raw so ExoPlayer can decode the clips, and sums the PCM bytes the shadow AudioTrack
 * receives. Comparing that sum with multiples of one clip tells how many clips played and at what
 * speed. tearDown stops the server and releases the static player that AudioManager keeps from one
 * test to the next.
 */
package com.learn.teochew

import android.media.MediaFormat
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.learn.teochew.core.audio.AudioManager
import com.learn.teochew.core.data.AppSettingsManager
import com.learn.teochew.core.privacy.PrivacyConsentManager
import com.learn.teochew.stubs.AudioServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/** Phrase, accent and phonetic audio from the app's start; the bytes ExoPlayer writes to the AudioTrack show what played. */
@RunWith(AndroidJUnit4::class)
class AudioTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Added to by the AudioTrack listener and read by the test thread, hence an atomic counter.
     */
    private val written = AtomicInteger()
    /**
     * 8,000 samples per second × 0.3 s × 2 bytes = 4,800 bytes, the sum one clip adds when played
     * once at normal speed.
     */
    private val clip = 4_800 // each clip: 0.3 s of 16-bit mono PCM at 8 kHz

    /**
     * Each test serves a fresh copy of target/stub-audio, so a file deleted in one test is back
     * for the next.
     */
    private val served = File("target/audio-test-server")
    private lateinit var server: AudioServerStub

    companion object {
        /**
         * Opening a ServerSocket on port 0 and closing it gives a free port number; it is taken
         * once, when the companion object is initialised, and every test's server reuses it.
         */
        private val port = ServerSocket(0).use { it.localPort }

        // read when the app starts, before @Before
        @BeforeClass @JvmStatic fun pointAtServer() {
            System.setProperty("teochew.audio.base", "localhost:$port")
        }
    }

    @After
    fun tearDown() {
        // After the server stops, the static player field is reached by reflection with a null
        // receiver, released if one was built, and set to null so the next test's app builds its
        // own.
        server.stop()
        // AudioManager outlives Robolectric's per-test Application: drop its player, which keeps this test's context
        AudioManager::class.java.getDeclaredField("player").apply { isAccessible = true }.run {
            (get(null) as ExoPlayer?)?.release()
            set(null, null)
        }
    }

    @Before
    fun setUp() {
        // the stand-in is started inside the test: Robolectric's security providers are in place by then
        served.deleteRecursively()
        // copyRecursively fails when a target file already exists, which is why the directory is
        // deleted first.
        File("target/stub-audio").copyRecursively(served)
        // Built after the copy, so it serves this test's files on the shared port.
        server = AudioServerStub(served, port = port)
        // the device's PCM decoder, which Robolectric lacks
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("raw.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/raw") }).build()).build())
        // The two numbers are the input and output buffer sizes; the lambda copies each input
        // buffer to the output unchanged, so the bytes reaching the AudioTrack are the clip's own
        // PCM bytes.
        ShadowMediaCodec.addDecoder("raw.decoder", ShadowMediaCodec.CodecConfig(16_384, 16_384) { input, output -> output.put(input) })
        // Each write adds its length in bytes, 4,800 for one clip played once at normal speed.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> written.addAndGet(data.size) }
        PrivacyConsentManager.agree()
        // Consent is recorded directly rather than through the dialog, then 2,000 ms of fake time
        // pass the splash.
        rule.mainClock.advanceTimeBy(2_000)
    }

    @Test
    fun phrasePlaysBundledThenDownloadedThenCached() {
        // One clip is counted after the bundled phrase; the cache file checked next belongs to 谢谢,
        // which has not been asked for yet.
        play("I don't know", "我不知道")
        assertEquals(clip, written.get())
        val cached = File(rule.activity.cacheDir, "OSSAudio/v1/jyHuilai/c1_2.tcaudio")
        assertFalse(cached.exists())
        // 谢谢 is downloaded from the server, stored under the cache directory's OSSAudio folder and
        // played, bringing the sum to two clips.
        play("Thank you", "谢谢")
        assertTrue(cached.isFile)
        assertEquals(2 * clip, written.get())
        // gone from the server: plays from the cache
        assertTrue(File(served, "v1/jyHuilai/c1_2.tcaudio").delete())
        rule.onNodeWithText("谢谢").performClick()
        play("Thank you", "谢谢")
        // The third clip can only have come from the cached file, since the server's copy was
        // deleted above.
        assertEquals(3 * clip, written.get())
    }

    @Test
    fun accentWithoutItsClipFallsBackToHuilaiWithToast() {
        // Picks 汕头 in the accent dialog of the settings tab.
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("口音选择").performClick()
        rule.onNodeWithText("汕头").performClick()
        rule.onNodeWithText("完成").performClick()
        play("I don't know", "我不知道")
        // 我不知道 plays with no fallback toast, while 没关系 plays the 惠来 clip and shows the 汕头 toast;
        // either way the sum grows by exactly one clip.
        rule.onNodeWithText("播放惠来口音", substring = true).assertDoesNotExist()
        play("It doesn't matter", "没关系")
        rule.onNodeWithText("该短语暂无汕头口音，播放惠来口音").assertExists()
        assertEquals(2 * clip, written.get())
    }

    @Test
    fun vipAccentWithoutSubscriptionPlaysTheDefaultAccent() {
        // The accent is set directly, without the settings screen; with no subscription one clip
        // still plays and no 惠来 fallback toast appears.
        AppSettingsManager.updateAccent("chaozhou")
        play("I don't know", "我不知道")
        assertEquals(clip, written.get())
        rule.onNodeWithText("播放惠来口音", substring = true).assertDoesNotExist()
    }

    @Test
    fun audioSettingsTakeEffect() {
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("音频设置").performClick()
        // no speech engine: the check's toast
        rule.onNode(isToggleable()).performClick()
        // Completes the TextToSpeech init with ERROR, which the app's check reports with the toast
        // asserted next.
        initTts(TextToSpeech.ERROR)
        rule.onNodeWithText("无法播放普通话，请在系统设置中启用语音引擎").assertExists()
        // The switch is turned off, simplified Chinese is made available to the shadow engine, and
        // turning it on again with a SUCCESS init leaves it enabled.
        rule.onNode(isToggleable()).performClick()
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE)
        rule.onNode(isToggleable()).performClick()
        initTts(TextToSpeech.SUCCESS)
        // Picks 3 repeats and 0.5× speed, then back returns from the audio settings so play() can
        // use the search tab.
        rule.onNodeWithText("3").performClick()
        rule.onNodeWithText("0.5×").performScrollTo().performClick()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        play("I don't know", "我不知道")
        // The Mandarin line goes to the TextToSpeech shadow; the byte check after it expects 3 ×
        // 4,800 × 2 = 28,800 bytes within 960, a fifth of a clip.
        assertEquals("我不知道", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        // three passes at half speed: each twice as long
        assertEquals(3 * clip * 2.0, written.get().toDouble(), clip * 0.2)
    }

    @Test
    fun phoneticCellPlaysItsRawClip() {
        // Phonetic clips go through MediaPlayer rather than ExoPlayer; the shadow reports every
        // source as 300 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        rule.onNodeWithText("声韵").performClick()
        rule.onNodeWithText("波 bo¹").performScrollTo().performClick()
        // The id is set on click and cleared when the 300 ms clip completes, so 400 ms of looper
        // time is enough for it to end.
        assertEquals("ph_initial_01", AudioManager.currentPlayingId.value)
        idle(400)
        assertEquals(null, AudioManager.currentPlayingId.value)
    }

    private fun initTts(status: Int) {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(status)
        rule.waitForIdle()
    }

    /** From the search tab: finds the phrase, opens its card (auto-play) and waits for the audio to end. */
    private fun play(query: String, chinese: String) {
        // The search tab is opened by its icon's content description, and the query replaces any
        // earlier text, so play() can be called several times in a row.
        rule.onNodeWithContentDescription("搜索").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement(query)
        rule.onNodeWithText(chinese).performClick()
        // Polls up to 200 times, each round running 50 ms of looper time and sleeping 10 ms of
        // real time so the player's threads can write audio; the helper throws if playback never
        // ends.
        repeat(200) {
            // Because repeat takes an inline lambda, this return leaves play() itself, after
            // waiting for the UI to settle.
            if (AudioManager.currentPlayingId.value == null) return rule.waitForIdle()
            idle(50)
            Thread.sleep(10)
        }
        throw AssertionError("$chinese still playing")
    }

    /**
     * Moves the main looper's fake clock forward and runs the messages that fall due within ms.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
