/*
 * Walks the home tab's entry points on the shipped data: the search pill, the accent capsule, the
 * four topic tabs, a category's detail screen, poem, proverb and letter pages, a song link and
 * sharing a card. Each test starts past the start screen; items lower on the page are scrolled to
 * and clicked through their semantics action, and back() presses back on the UI thread. Results
 * are checked on screen text, on the AudioManager, FavoritesManager and SearchHistoryManager
 * flows, or on intents Robolectric recorded.
 */
package com.learn.teochew.feature.home

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.learn.teochew.MainActivity
import com.learn.teochew.core.audio.AudioManager
import com.learn.teochew.core.data.FavoritesManager
import com.learn.teochew.core.data.SearchHistoryManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The home tab's jobs from the app's start, on the shipped data. */
@RunWith(AndroidJUnit4::class)
class HomeJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun pastSplash() = rule.mainClock.advanceTimeBy(2_000)

    /**
     * Asserts only the first match for each text, so texts shown more than once still pass.
     */
    private fun has(vararg texts: String) = texts.forEach { rule.onAllNodesWithText(it).onFirst().assertExists() }
    // The floating tab bar covers the bottom of the scrolled page, so the item is clicked through its action.
    private fun open(text: String) = rule.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun searchPillAccentCapsuleAndTheFourTopics() {
        // The first 常用口语 node is the search pill, which opens the search tab.
        rule.onAllNodesWithText("常用口语").onFirst().performClick()
        has("搜索词汇、对话...")
        rule.onNodeWithText("首页").performClick()
        // Tapping the accent name opens the accent picker.
        rule.onNodeWithText("惠来").performClick()
        has("选择口音")
        back()
        has("潮汕文化", "闯关练习上线", "分类精选", "称呼", "天气", "快速学习", "饮食")
        rule.onNodeWithText("对话").performClick()
        has("日常对话", "常用俗语", "问路", "购物", "自我介绍", "看病")
        rule.onNodeWithText("潮韵").performClick()
        has("静夜思", "春晓", "月娘圆圆", "拍手歌", "寄妻书", "禀母亲书", "学习", "处世", "潮汕歌曲")
        rule.onNodeWithText("声韵").performClick()
        has("零声母")
    }

    @Test
    fun categoryDetailFiltersPlaysAllFavouritesAndOpensDialogues() {
        open("称呼")
        has("爷爷", "哥哥")
        rule.onNode(hasSetTextAction()).performTextInput("奶")
        rule.onNodeWithText("爷爷").assertDoesNotExist()
        // The IME action stores the query in the search history.
        rule.onNode(hasSetTextAction()).performImeAction()
        assertEquals(listOf("奶"), SearchHistoryManager.history.value)
        // play-all runs over the filtered list and opens the card it plays
        rule.onNodeWithContentDescription("播放全部").performClick()
        rule.onNodeWithText("阿嬷").assertIsDisplayed()
        rule.onNodeWithContentDescription("收藏").performClick()
        // With one card open, the single 收藏 button is that card's; its id is c2_2.
        assertEquals(listOf("c2_2"), FavoritesManager.favoriteIds.value)
        rule.onNodeWithContentDescription("音频设置").performClick()
        has("先播普通话")
        back()
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("对话").performClick()
        open("看病")
        // Tapping a dialogue line shows its Teochew line.
        rule.onNodeWithText("你哪里不舒服？").performClick()
        rule.onNodeWithText("汝底块唔爽快？").assertIsDisplayed()
    }

    @Test
    fun chaoYunOpensPoemsProverbsAndLetters() {
        rule.onNodeWithText("潮韵").performClick()
        open("静夜思")
        has("李白", "床")
        rule.onNodeWithContentDescription("播放").performClick()
        assertEquals("s1", AudioManager.currentPlayingId.value)
        // the next poem replaces the page in place and stops the one that was playing
        rule.onNodeWithContentDescription("下一首").performClick()
        has("孟浩然")
        assertNull(AudioManager.currentPlayingId.value)
        rule.onNodeWithContentDescription("播放").performClick()
        back()
        has("古文名言短句")
        // Leaving the page also stops playback.
        assertNull(AudioManager.currentPlayingId.value)
        open("学习")
        has("三人行，必有我师。")
        back()
        open("寄妻书")
        has("暹罗 · 1931")
    }

    @Test
    fun aSongOpensItsLinkAndACardSharesItsPicture() {
        rule.onNodeWithText("潮韵").performClick()
        open("红头船")
        // The song opens outside the app as an ACTION_VIEW intent on its address.
        val song = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, song.action)
        assertEquals("https://music.163.com/song?id=1975574595", song.dataString)

        rule.onAllNodesWithText("常用口语").onFirst().performClick()
        rule.onNodeWithText("搜索词汇、对话...").performTextInput("谢谢")
        rule.onAllNodesWithText("谢谢")[1].performClick()
        // The share icon is clicked through its action, then 分享 is tapped in what it opens.
        rule.onNodeWithContentDescription("分享").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("分享").performClick()
        val chooser = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real send intent as its EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", send.type)
        // The picture goes out as a content URI under the app's fileprovider authority and
        // shared_images path.
        assertEquals("content://com.learn.teochew.fileprovider/shared_images/share_card.png", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
    }
}
