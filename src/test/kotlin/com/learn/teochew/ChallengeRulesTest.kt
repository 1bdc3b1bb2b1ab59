/*
 * Tests the challenge rules, their storage and the feedback player, run under Robolectric for a
 * real Context. Levels are built from identical two-option questions whose answer is index 0, and
 * a finished attempt comes from submitting 0 for the first correct questions and 1 for the rest.
 * The tests cover the pass mark, unlocking and best scores in ChallengeProgress, saving and
 * lenient decoding in ChallengeRepository, ChallengeViewModel's failed load and reload, and the
 * callbacks of FixedAssetAudioPlayer.
 */
package com.learn.teochew

import android.app.Application
import android.content.Context
import android.content.res.AssetManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.learn.teochew.core.audio.FixedAssetAudioPlayer
import com.learn.teochew.feature.challenge.ChallengeAttempt
import com.learn.teochew.feature.challenge.ChallengeLevel
import com.learn.teochew.feature.challenge.ChallengeProgress
import com.learn.teochew.feature.challenge.ChallengeQuestion
import com.learn.teochew.feature.challenge.ChallengeRepository
import com.learn.teochew.feature.challenge.ChallengeViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class ChallengeRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Every question offers 对 and 错 with index 0 as the answer, so submit(0) is correct and
     * submit(1) wrong; ids take the form q<level>-<index>.
     */
    private fun level(id: Int, size: Int) = ChallengeLevel(id, "第$id 关", "", List(size) {
        ChallengeQuestion("q$id-$it", "题", "", listOf("对", "错"), 0, sourceRow = 1)
    })

    /**
     * submit and advance return null when a step is refused; the !! makes the helper fail at once
     * if the attempt rejects the sequence.
     */
    private fun finished(level: ChallengeLevel, correct: Int): ChallengeAttempt =
        level.questions.indices.fold(ChallengeAttempt(level)) { attempt, i -> attempt.submit(if (i < correct) 0 else 1)!!.advance()!! }

    /** Runs the main looper (fake time) until [done] holds; background loads run on real threads. */
    private fun until(done: () -> Boolean) {
        // Up to 200 rounds of 100 ms fake time and a 10 ms real sleep; the final assertion reports
        // a condition that never held.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(10)
        }
        assertTrue("condition never held", done())
    }

    @Test
    fun passMarkIsEightyPercentRoundedUp() {
        // The mark is 80% rounded up: 2 × 0.8 = 1.6 → 2, 3 × 0.8 = 2.4 → 3, 5 → 4, 9 × 0.8 = 7.2 →
        // 8, 10 → 8.
        assertEquals(listOf(1, 2, 3, 4, 8, 8), listOf(1, 2, 3, 5, 9, 10).map { level(1, it).requiredCorrectCount })
        // With five questions, four correct is exactly the mark and passes; three falls short.
        assertTrue(finished(level(1, 5), 4).hasPassed)
        assertFalse(finished(level(1, 5), 3).hasPassed)
    }

    @Test
    fun levelsUnlockInOrderAndTheBestScoreOnlyRises() {
        val levels = listOf(level(1, 5), level(2, 5), level(3, 5))
        var progress = ChallengeProgress()
        // Only the first level starts unlocked.
        assertEquals(listOf(true, false, false), levels.map { progress.isUnlocked(it, levels) })
        // Recording a level that is still locked is refused with null.
        assertNull(progress.record(finished(levels[1], 5), levels))
        // Three of five fails level 1, so level 2 stays locked.
        progress = progress.record(finished(levels[0], 3), levels)!!
        assertEquals(listOf(true, false, false), levels.map { progress.isUnlocked(it, levels) })
        // A later score of 2 leaves the best at 4, and the pass with 4 unlocks level 2 but not
        // level 3.
        progress = progress.record(finished(levels[0], 4), levels)!!.record(finished(levels[0], 2), levels)!!
        assertEquals(4, progress.bestCorrectCount(levels[0]))
        assertEquals(listOf(true, true, false), levels.map { progress.isUnlocked(it, levels) })
    }

    @Test
    fun progressIsKeptAcrossRepositoriesAndBadStoredValuesReadAsEmpty() {
        // A new repository reads back what another saved on the same context, so the round trip
        // goes through stored data.
        ChallengeRepository(context).saveProgress(ChallengeProgress(mapOf(1 to 4, 2 to 1)))
        assertEquals(mapOf(1 to 4, 2 to 1), ChallengeRepository(context).loadProgress().bestScores)
        // Malformed JSON decodes to empty progress instead of throwing.
        assertEquals(emptyMap<Int, Int>(), ChallengeRepository.decodeProgress("{oops").bestScores)
        // The entry for level 0 and the one with a score of -1 are dropped; only level 1 with 2
        // remains.
        assertEquals(mapOf(1 to 2), ChallengeRepository.decodeProgress("""{"1":2,"0":3,"2":-1}""").bestScores)
    }

    /** An application whose assets cannot be read until [broken] is cleared. */
    private class FlakyApp(base: Context) : Application() {
        /**
         * Starts true, so the view model's first load fails.
         */
        var broken = true
        init { attachBaseContext(base) }
        /**
         * Returns itself so that code asking for the application context still reaches the failing
         * getAssets.
         */
        override fun getApplicationContext(): Context = this
        override fun getAssets(): AssetManager = if (broken) error("assets unavailable") else super.getAssets()
    }

    @Test
    fun failedLoadIsReportedAndReloadRecovers() {
        val app = FlakyApp(context)
        // The view model starts loading as soon as it is built; until waits for loading to end.
        val model = ChallengeViewModel(app)
        until { !model.state.value.loading }
        assertTrue(model.state.value.loadFailed)
        app.broken = false
        // Once the assets can be read, reload brings in the shipped data with levels 1 and 2.
        model.reload()
        until { !model.state.value.loading }
        assertFalse(model.state.value.loadFailed)
        assertEquals(listOf(1, 2), model.state.value.levels.map { it.id })
    }

    @Test
    fun playerReportsEndOrFailureOnceAndClearsThePlayingId() {
        val player = FixedAssetAudioPlayer(context)
        val events = mutableListOf<String>()
        // The missing asset fails; the id is still set right after play returns and is cleared
        // once the failure is reported.
        player.play("audio/feedback/missing.tcaudio", "a", onComplete = { events += "end a" }) { events += "error a" }
        assertEquals("a", player.playingId.value)
        until { player.playingId.value == null }
        player.play("audio/feedback/challenge_correct.tcaudio", "b", onComplete = { events += "end b" }) { events += "error b" }
        until { player.playingId.value == null }
        // Stopping right after play clears the id at once, and neither of c's callbacks runs, not
        // even after release.
        player.play("audio/feedback/challenge_correct.tcaudio", "c", onComplete = { events += "end c" }) { events += "error c" }
        player.stop()
        assertNull(player.playingId.value)
        player.release()
        // Each play reports at most once: a's error, b's end, and nothing for the stopped c.
        assertEquals(listOf("error a", "end b"), events)
    }
}
