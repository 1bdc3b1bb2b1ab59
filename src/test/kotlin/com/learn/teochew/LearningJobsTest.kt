/*
 * Robolectric UI tests that open each banner of the home carousel from the app's start and
 * exercise the screen behind it on the shipped data: the challenge map, quiz and result, the
 * tongue-twister list, and the culture categories. Audio goes through the real player on its own
 * threads, so helpers advance the main looper's fake time and poll with short real sleeps.
 * holdAudio blocks the shadow AudioTrack's write listener on a semaphore, keeping a clip playing
 * while the steps inside check the playing state, and releases it afterwards.
 */
package com.learn.teochew

import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import java.time.Duration
import java.util.concurrent.Semaphore

/** The three jobs of the home learning banner, from the app's start on the shipped data. */
@RunWith(AndroidJUnit4::class)
class LearningJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Ends the splash with 2,000 ms of fake time, scrolls the carousel to page and opens the
     * banner with tag; idle(0) runs only what is already queued on the looper.
     */
    private fun openBanner(page: Int, tag: String) {
        rule.mainClock.autoAdvance = false
        rule.mainClock.advanceTimeBy(2_000)
        rule.mainClock.autoAdvance = true
        rule.onNodeWithTag("home.challengeCarousel").performScrollTo().performScrollToIndex(page)
        rule.onNodeWithTag(tag).performClick()
        idle(0)
    }

    /** Runs the main looper's coroutines (view-model delays, player events) for [ms] of fake time. */
    private fun idle(ms: Long) {
        // Waiting for Compose before and after the looper run lets the UI settle around the
        // coroutines it runs.
        rule.waitForIdle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.waitForIdle()
    }

    private fun text(value: String) = rule.onNodeWithText(value, substring = true)

    /** Waits (the player works on its own threads) until [value] is shown. */
    private fun eventually(value: String) {
        val shown = { rule.onAllNodesWithText(value, substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Up to 100 rounds of 20 ms fake time and a 10 ms real sleep before the final assertion
        // fails.
        repeat(100) { if (shown()) return; idle(20); Thread.sleep(10) }
        assertTrue("$value never shown", shown())
    }

    // Robolectric's AudioTrack takes clips at once; while held, a clip stays playing.
    @Volatile private var holding = false
    /**
     * Starts with no permits, so a write blocks while holding is true until permits are released.
     */
    private val held = Semaphore(0)

    /**
     * The listener runs on the thread that writes audio, so acquiring here stalls that thread
     * while the test thread goes on clicking.
     */
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, _, _ -> if (holding) held.acquireUninterruptibly() }

    /**
     * Lazy so the listener is registered once per test instance, on its first holdAudio.
     */
    private val listening by lazy { ShadowAudioTrack.addAudioDataListener(listener) }

    private fun holdAudio(steps: () -> Unit) {
        listening
        // Clears permits left by an earlier release, so the first write inside steps blocks again.
        held.drainPermits()
        holding = true
        // finally clears holding and releases 1,000 permits, letting any blocked writes through
        // even when a step throws.
        try { steps() } finally { holding = false; held.release(1_000) }
    }

    /**
     * By default 3,600 ms of fake time pass after the pick, the wait allowed for a correct answer
     * to move on by itself.
     */
    private fun answer(index: Int, wait: Long = 3_600) {
        rule.onNodeWithTag("challenge.option.$index").performScrollTo().performClick()
        idle(wait)
    }

    /**
     * A wrong answer waits on 下一题, so the pick is made without waiting, the submit button is
     * clicked, and then the 3,600 ms pass.
     */
    private fun answerWrong(index: Int) {
        answer(index, wait = 0)
        rule.onNodeWithTag("challenge.submit").performClick()
        idle(3_600)
    }

    @Test
    fun challengeMapQuizResultAndProgress() {
        openBanner(1, "home.challengeBanner")
        text("日常问候").assertExists()
        rule.onNodeWithContentDescription("第 2 关，潮汕饮食").assertIsNotEnabled()
        rule.onNodeWithTag("challenge.continue").assertExists().performClick()
        text("出发，听见潮汕").assertExists()
        // The question clip plays on arrival; a failure shows the retry line, and the moon button replays.
        ShadowAudioTrack.enableIllegalStateOnPlay(true)
        idle(1_700)
        text("食未").assertExists()
        eventually("音频播放失败，请点击重试。")
        ShadowAudioTrack.enableIllegalStateOnPlay(false)
        // Held, the replayed clip stays playing, so the stop button is there to press and the
        // replay button returns after it.
        holdAudio {
            rule.onNodeWithContentDescription("播放题目音频，可反复播放").performClick()
            text("音频播放失败").assertDoesNotExist()
            rule.onNodeWithContentDescription("停止播放").performClick()
            rule.onNodeWithContentDescription("播放题目音频，可反复播放").assertExists()
        }
        answer(0) // correct: moves on by itself
        text("多谢").assertExists()
        holdAudio {
            answer(0, wait = 0) // wrong: the answer is shown, 下一题 waits for the feedback clip
            // The click leaves 下一题 disabled while the held feedback clip is still playing.
            rule.onNodeWithTag("challenge.submit").performClick().assertIsNotEnabled()
            // Closing during the wait and choosing 继续 keeps 下一题 usable.
            rule.onNodeWithTag("challenge.close").performClick()
            text("结束本次潮语闯关？").assertExists()
            rule.onNodeWithText("继续").performClick()
            // After 继续, 下一题 is enabled again while the clip is still held.
            rule.onNodeWithTag("challenge.submit").assertIsEnabled().performClick()
        }
        idle(3_600)
        text("鬥闹热").assertExists()
        // The first question was right and the second wrong, so these three right answers make 4
        // of 5.
        answer(1); answer(0); answer(1) // 4 of 5 = 80%: passed
        text("通关成功").assertExists()
        text("答对 4 / 5 题").assertExists()
        text("挑战下一关").performScrollTo().performClick()
        idle(1_700)
        text("糜").assertExists()
        // Only the first answer is right, 1 of 5, below the 4 needed.
        answer(0); answerWrong(0); answerWrong(0); answerWrong(1); answerWrong(1) // 1 of 5
        text("再试一次").assertExists()
        text("答对 1 / 5 题").assertExists()
        text("本次正确率未达到 80%").assertExists()
        // Retrying starts level 2 again from its first question, 糜.
        text("重新挑战").performScrollTo().performClick()
        text("糜").assertExists()
        rule.onNodeWithTag("challenge.close").performClick()
        // 结束 confirms leaving; level 2 stays unlocked on the map because level 1 was passed.
        rule.onNodeWithText("结束").performClick()
        rule.onNodeWithContentDescription("第 2 关，潮汕饮食").assertIsEnabled()

        // Leaving and coming back builds a new model from the saved progress.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.onNodeWithTag("home.challengeBanner").performClick()
        idle(0)
        // The rebuilt model shows 1 / 2, and continue reopens level 2 at its first question.
        text("1 / 2").assertExists()
        rule.onNodeWithTag("challenge.continue").performClick()
        idle(1_700)
        text("糜").assertExists()
    }

    @Test
    fun tongueTwistersExpandPlayAndRomanization() {
        openBanner(2, "home.tongueTwisterBanner")
        text("来练练，看看能不能顺口").assertExists()
        rule.onNodeWithText("四与十").performClick()
        text("四是四，十是十").assertExists()
        text("si3 si6 si3").assertExists()
        // The romanization toggle hides the si3 si6 si3 line.
        rule.onNodeWithTag("tongueTwister.romanization").performClick()
        text("si3 si6 si3").assertDoesNotExist()
        // While the clip is held, the card's button reads 停止; clicking it again stops playback and
        // 听示范 returns.
        holdAudio {
            rule.onNodeWithTag("tongueTwister.play.sishi").performScrollTo().performClick()
            rule.onNodeWithText("停止").assertExists()
            rule.onNodeWithTag("tongueTwister.play.sishi").performClick()
            rule.onNodeWithText("听示范").assertExists()
        }
        // With play throwing, the error line appears once the player's threads report it, and the
        // button goes back to 听示范.
        ShadowAudioTrack.enableIllegalStateOnPlay(true)
        rule.onNodeWithTag("tongueTwister.play.sishi").performClick()
        eventually("音频暂时无法播放")
        rule.onNodeWithText("听示范").assertExists()
        // Opening another card closes the first and clears the error line.
        rule.onNodeWithTag("tongueTwister.list").performScrollToNode(hasText("食葡萄"))
        rule.onNodeWithText("食葡萄").performClick()
        text("四是四，十是十").assertDoesNotExist()
        text("音频暂时无法播放").assertDoesNotExist()
        text("食葡萄唔吐葡萄皮").assertExists()
    }

    @Test
    fun cultureCategoriesAndItems() {
        openBanner(3, "home.cultureBanner")
        text("潮汕功夫茶").assertExists()
        text("潮汕工夫茶是潮汕地区极具代表性的传统文化").assertExists()
        text("工夫茶讲究茶具雅致").assertExists()
        // The opera category replaces the tea items with its own.
        rule.onNodeWithTag("culture.category.opera").performClick()
        text("潮汕功夫茶").assertDoesNotExist()
        rule.onNodeWithText("潮州铁枝木偶戏").assertExists()
    }
}
