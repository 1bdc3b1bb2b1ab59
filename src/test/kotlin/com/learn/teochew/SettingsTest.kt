/*
 * Drives the settings tab of MainActivity under Robolectric and checks where each setting lands:
 * the preferences file, the manager singletons, a started intent, the clipboard or a WebView. The
 * @Before step runs before every test, moving the Compose clock past the start screen and opening
 * the tab. Manager state is read straight from its flows after the UI is tapped.
 */
package com.learn.teochew

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.webkit.WebView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.learn.teochew.core.audio.AudioManager
import com.learn.teochew.core.data.AppSettingsManager
import com.learn.teochew.ui.components.AssetImages
import com.learn.teochew.ui.components.ToastManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun openSettingsTab() {
        // Two seconds of Compose time take the app past its start screen before the tab bar is
        // tapped.
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText("设置").performClick()
    }

    @Test
    fun darkModeAndAutoPlaySwitchesAreSavedAndReadBackAtStart() {
        rule.onNodeWithText("深色模式").performScrollTo().performClick()
        rule.onNodeWithText("展开时自动播放").performScrollTo().performClick()
        // The defaults passed to getBoolean are the opposite of the expected values, so a key that
        // was never written fails the check instead of passing by default.
        val prefs = context.getSharedPreferences("teochew_prefs", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("app_enable_dark_mode", false))
        assertFalse(prefs.getBoolean("app_auto_play_audio", true))
        // Calling init again reads the stored values as a fresh start would, so the asserts check
        // what was saved, not only what the switches set in memory.
        AppSettingsManager.init(context)
        assertTrue(AppSettingsManager.darkMode.value)
        assertFalse(AppSettingsManager.autoPlayAudio.value)
    }

    @Test
    fun expandingACardPlaysItOnlyWhileAutoPlayIsOn() {
        // Auto-play starts on, so this tap turns it off before any card is expanded.
        rule.onNodeWithText("展开时自动播放").performScrollTo().performClick()
        rule.onNodeWithText("搜索").performClick()
        rule.onNodeWithText("搜索词汇、对话...").performTextInput("我不知道")
        // The typed query also matches this text, so index 1 picks the result card rather than the
        // search field.
        rule.onAllNodesWithText("我不知道")[1].performClick()
        assertNull(AudioManager.currentPlayingId.value)

        AppSettingsManager.updateAutoPlayAudio(true)
        // Auto-play reacts to expanding, so the open card is closed and opened again after the
        // setting changes; c1_1 is the id of that card.
        rule.onAllNodesWithText("我不知道")[1].performClick() // collapse
        rule.onAllNodesWithText("我不知道")[1].performClick()
        assertEquals("c1_1", AudioManager.currentPlayingId.value)
    }

    @Test
    fun accentAudioAboutAndClaimMembershipOpen() {
        rule.onNodeWithText("口音选择").performClick()
        rule.onNodeWithText("选择口音").assertExists()
        // The count is exact and changes with the number of accents that carry the badge.
        rule.onAllNodesWithContentDescription("VIP 口音").assertCountEquals(9) // the badge, drawn from its image
        assertTrue(AssetImages.has("vip"))
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.onNodeWithText("音频设置").performClick()
        rule.onNodeWithText("先播普通话").assertExists()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.onNodeWithText("关于").performScrollTo().performClick()
        rule.onNodeWithText("版本 2.9.0").assertExists()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.onNodeWithText("领取会员").performScrollTo().performClick()
        rule.mainClock.advanceTimeBy(500)
        rule.waitForIdle()
        // Walks the view tree level by level: each step replaces a level with the children of its
        // ViewGroups, and takeIf ends the sequence at the first empty level; flatten yields views
        // breadth-first and first() takes the shallowest WebView, throwing if there is none.
        val webView = generateSequence(listOf(rule.activity.window.decorView)) { views ->
            views.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.takeIf { it.isNotEmpty() }
        }.flatten().filterIsInstance<WebView>().first()
        // Only the prefix is checked, so a query appended to the address still passes.
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("https://wiki.example/membership"))
    }

    @Test
    fun recommendedAppOpensItsWebsiteAndContactCopiesTheAddress() {
        rule.onNodeWithText("潮汕话翻译").performScrollTo().performClick()
        // nextStartedActivity hands over the next intent Robolectric recorded, so this tap must be
        // the first start in the test.
        val started = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://translator.example/", started.dataString)

        rule.onNodeWithText("联系我们").performScrollTo().performClick()
        rule.onNodeWithText("复制邮箱").performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("support@contact.example", clipboard.primaryClip!!.getItemAt(0).text)
        rule.onNodeWithText("复制邮箱").assertDoesNotExist()
    }

    @Test
    fun toastShowsAndGoes() {
        ToastManager.showToast("已复制")
        rule.onNodeWithText("已复制").assertExists()
        // The toast is timed, so both clocks move: three seconds of main-looper time run delayed
        // messages, then one second of Compose time lets the text leave.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText("已复制").assertDoesNotExist()
    }
}
