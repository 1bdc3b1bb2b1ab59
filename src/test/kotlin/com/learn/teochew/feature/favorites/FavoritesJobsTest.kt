/*
 * Favourites a phrase and a dialogue from the search tab, reloads FavoritesManager as a restart
 * would, then checks the favourites tab's type tabs, filter and removal. Ids are compared in the
 * order they were added.
 */
package com.learn.teochew.feature.favorites

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.learn.teochew.MainActivity
import com.learn.teochew.core.data.FavoritesManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The favourites tab from the app's start: tabs, filter, un-favourite, and the ids kept across a restart. */
@RunWith(AndroidJUnit4::class)
class FavoritesJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so the single set-text node is looked up again on whichever tab is showing.
     */
    private val field get() = rule.onNode(hasSetTextAction())

    @Test
    fun favouritesByTabWithFilterAndUnfavouriteSurviveRestart() {
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText("收藏").performClick()
        rule.onNodeWithText("暂无收藏").assertExists()
        // one phrase and one dialogue are favourited from the search tab
        rule.onNodeWithText("搜索").performClick()
        field.performTextInput("谢")
        // The first two favourite buttons in the results for 谢 belong to a phrase (c1_2) and a
        // dialogue (d1_2), tapped in that order.
        rule.onAllNodesWithContentDescription("收藏").apply { get(0).performClick(); get(1).performClick() }
        // a restart reads the stored ids again
        FavoritesManager.init(ApplicationProvider.getApplicationContext())
        assertEquals(listOf("c1_2", "d1_2"), FavoritesManager.favoriteIds.value)

        rule.onNodeWithText("收藏").performClick()
        rule.onNodeWithText("谢谢").assertExists()
        // The phrase tab shows first, so the dialogue is absent until its tab is opened.
        rule.onNodeWithText("吃饱了，谢谢。").assertDoesNotExist()
        field.performTextInput("奶")
        rule.onNodeWithText("没有匹配的收藏内容").assertExists()
        field.performTextClearance()
        rule.onNodeWithText("对话").performClick()
        rule.onNodeWithText("吃饱了，谢谢。").performClick()
        rule.onNodeWithText("食饱了，多谢。").assertExists()
        rule.onAllNodesWithContentDescription("收藏")[0].performClick() // [1] is the tab bar's 收藏
        rule.onNodeWithText("暂无收藏").assertExists()
        // Removing the dialogue leaves only the phrase id.
        assertEquals(listOf("c1_2"), FavoritesManager.favoriteIds.value)
    }
}
