/*
 * Drives the search tab from start: suggestion chips, English and Chinese queries over phrases and
 * dialogues, and the recent-search list, which is also exercised straight through
 * SearchHistoryManager. The list is kept newest first, trimmed, capped at ten, and reloaded by
 * init as on a restart.
 */
package com.learn.teochew.feature.search

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.learn.teochew.MainActivity
import com.learn.teochew.core.data.SearchHistoryManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The search tab from the app's start, and the rules of the recent-search list. */
@RunWith(AndroidJUnit4::class)
class SearchJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val field get() = rule.onNode(hasSetTextAction())

    @Before
    fun openSearchTab() {
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText("搜索").performClick()
    }

    @Test
    fun queryShowsPhrasesAndDialoguesAndTheSuggestionsFillIt() {
        rule.onNodeWithText("暂无搜索历史").assertExists()
        rule.onNodeWithText("我不知道").performClick()  // 热门搜索 chip
        rule.onNodeWithText("I don't know").assertExists()
        field.performTextClearance()
        rule.onNodeWithText("称呼").performClick()      // 常用分类 chip
        field.performTextClearance()
        // English matches without case; phrases and dialogues both come back as cards
        field.performTextInput("TEA")
        rule.onNodeWithText("喝茶").assertExists()
        rule.onNodeWithText("来，喝茶。").performClick()
        rule.onNodeWithText("来，食茶。").assertExists()
        // The IME action records TEA; the chip taps above were recorded as well.
        field.performImeAction()
        field.performTextClearance()
        field.performTextInput("xyz")
        rule.onNodeWithText("未找到结果").assertExists()
        field.performTextClearance()
        assertEquals(listOf("TEA", "称呼", "我不知道"), SearchHistoryManager.history.value)
        // a recent search fills the query and moves to the top; × removes one; 清空 clears all
        rule.onAllNodesWithText("我不知道")[0].performClick()  // the history row, above the same chip
        rule.onNodeWithText("I don't know").assertExists()
        field.performTextClearance()
        // The tap above moved 我不知道 to the top, giving 我不知道, TEA, 称呼, so index 2 deletes 称呼.
        rule.onAllNodesWithContentDescription("删除")[2].performClick()
        assertEquals(listOf("我不知道", "TEA"), SearchHistoryManager.history.value)
        rule.onNodeWithText("清空").performClick()
        rule.onNodeWithText("暂无搜索历史").assertExists()
    }

    @Test
    fun historyKeepsTheTenNewestTrimmedTermsAndSurvivesRestart() {
        // runOnIdle makes these changes on the UI thread once Compose is idle.
        rule.runOnIdle {
            (1..12).forEach { SearchHistoryManager.addSearchTerm("t$it") }
            SearchHistoryManager.addSearchTerm(" t5 ")
            SearchHistoryManager.addSearchTerm("  ")
            SearchHistoryManager.removeSearchTerm("t12")
        }
        // Twelve adds keep the ten newest, t12 down to t3; " t5 " is trimmed and moved to the top;
        // the blank term is dropped; removing t12 leaves these nine.
        val expected = listOf("t5", "t11", "t10", "t9", "t8", "t7", "t6", "t4", "t3")
        assertEquals(expected, SearchHistoryManager.history.value)
        // init reloads the stored list, which must equal what was in memory.
        SearchHistoryManager.init(ApplicationProvider.getApplicationContext())
        assertEquals(expected, SearchHistoryManager.history.value)
        rule.runOnIdle { SearchHistoryManager.clear() }
        // After clear, a reload finds nothing stored.
        SearchHistoryManager.init(ApplicationProvider.getApplicationContext())
        assertEquals(emptyList<String>(), SearchHistoryManager.history.value)
    }
}
