/*
 * Runs a timed challenge session: it loads levels from ChallengeRepository, tracks the current
 * attempt and progress, and coordinates question and feedback clips through FixedAssetAudioPlayer.
 * Every action replaces the single state flow value with a copy. The transitionJob field holds at
 * most one pending delayed step, either a level departure or an advance to the next question. The
 * active flag gates all playback and advances, so nothing plays or moves on until setActive(true)
 * is called.
 */
package com.learn.teochew.feature.challenge

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.learn.teochew.core.audio.FixedAssetAudioPlayer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class ChallengeViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = ChallengeRepository(application)
    private val audio = FixedAssetAudioPlayer(application)
    /**
     * Progress is read from the repository at construction, before the catalog load has finished.
     */
    private val mutableState = MutableStateFlow(ChallengeUiState(progress = repository.loadProgress()))
    val state: StateFlow<ChallengeUiState> = mutableState
    val playingId: StateFlow<String?> = audio.playingId

    private var loadJob: Job? = null
    private var transitionJob: Job? = null
    private var active = false
    /**
     * Id of the latest feedback clip; awaitFeedback waits on it and cancelPlaybackAndTransition
     * clears it.
     */
    private var feedbackId: String? = null

    init {
        reload()
    }

    fun reload() {
        // A running load makes this a no-op, so repeated taps never start parallel loads; a
        // finished or failed job lets a new load begin.
        if (loadJob?.isActive == true) return
        mutableState.value = mutableState.value.copy(loading = true, loadFailed = false)
        loadJob = viewModelScope.launch {
            try {
                val catalog = repository.loadCatalog()
                mutableState.value = mutableState.value.copy(
                    levels = catalog.levels,
                    loading = false,
                )
            } catch (exception: CancellationException) {
                // Rethrowing keeps a cancelled scope from being recorded as a failed load.
                throw exception
            } catch (exception: Exception) {
                mutableState.value = mutableState.value.copy(
                    loading = false,
                    loadFailed = true,
                )
            }
        }
    }

    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        if (!value) {
            cancelPlaybackAndTransition()
            mutableState.value = mutableState.value.copy(advancing = false)
        } else {
            // Resumes what deactivation cancelled: a pending departure restarts its full 1.7
            // second delay, and a correctly answered question schedules its advance again.
            mutableState.value.preparingLevel?.let { scheduleDeparture(it) }
            scheduleCorrectAdvance()
        }
    }

    fun start(level: ChallengeLevel, skipDeparture: Boolean) {
        val state = mutableState.value
        // Locked levels are ignored silently.
        if (!state.progress.isUnlocked(level, state.levels)) return
        cancelPlaybackAndTransition()
        // With skipDeparture the attempt exists at once; otherwise only preparingLevel is set and
        // the attempt stays null until scheduleDeparture fires.
        mutableState.value = state.copy(
            preparingLevel = if (skipDeparture) null else level,
            attempt = if (skipDeparture) ChallengeAttempt(level) else null,
            exitConfirmation = false,
            questionAudioDone = false,
            advancing = false,
        )
        if (skipDeparture) {
            playCurrentQuestion()
        } else {
            scheduleDeparture(level)
        }
    }

    private fun scheduleDeparture(level: ChallengeLevel) {
        if (!active) return
        transitionJob?.cancel()
        transitionJob = viewModelScope.launch {
            delay(1_700)
            // A later start for another level, or showMap, changes preparingLevel, so a stale
            // departure does nothing.
            if (!active || mutableState.value.preparingLevel != level) return@launch
            mutableState.value = mutableState.value.copy(
                preparingLevel = null,
                attempt = ChallengeAttempt(level),
            )
            playCurrentQuestion()
        }
    }

    fun requestClose() {
        val attempt = mutableState.value.attempt
        // With no attempt, or a finished one, the map opens without asking for confirmation.
        if (attempt == null || attempt.isFinished) {
            showMap()
            return
        }
        cancelPlaybackAndTransition()
        // Playback and any pending advance stop while the dialog is shown; dismissExit reschedules
        // a correct-answer advance, and a cancelled wrong-answer advance may be tapped again.
        mutableState.value = mutableState.value.copy(exitConfirmation = true, advancing = false)
    }

    fun dismissExit() {
        mutableState.value = mutableState.value.copy(exitConfirmation = false)
        scheduleCorrectAdvance()
    }

    fun showMap() {
        cancelPlaybackAndTransition()
        mutableState.value = mutableState.value.copy(
            preparingLevel = null,
            attempt = null,
            exitConfirmation = false,
            questionAudioDone = false,
            advancing = false,
        )
    }

    fun retry() {
        // Restarts the same level without the departure delay, still subject to the unlock check;
        // without an attempt nothing happens.
        mutableState.value.attempt?.level?.let { start(it, skipDeparture = true) }
    }

    fun selectAnswer(questionId: String, index: Int): Boolean {
        val state = mutableState.value
        val attempt = state.attempt ?: return false
        if (!active || state.exitConfirmation || attempt.currentQuestion?.id != questionId) {
            return false
        }
        // A null from submit rejects the answer and leaves the state untouched.
        val updated = attempt.submit(index) ?: return false
        cancelPlaybackAndTransition()
        val outcome = if (updated.answeredCorrectly) {
            "challenge_correct"
        } else {
            "challenge_incorrect"
        }
        // For question "q3" this gives "feedback:q3", which differs from the question clip's id
        // "q3", so awaitFeedback can tell the two clips apart.
        val nextFeedbackId = "feedback:$questionId"
        feedbackId = nextFeedbackId
        mutableState.value = state.copy(attempt = updated, questionAudioDone = false)
        audio.play("audio/feedback/$outcome.tcaudio", nextFeedbackId)
        // Only a correct answer advances on its own, because scheduleCorrectAdvance returns early
        // otherwise; a wrong answer waits for advanceWrongAnswer.
        scheduleCorrectAdvance()
        return true
    }

    private fun scheduleCorrectAdvance() {
        val state = mutableState.value
        val attempt = state.attempt ?: return
        if (!active || state.exitConfirmation || !attempt.answeredCorrectly) return
        val currentId = attempt.currentQuestion?.id ?: return
        transitionJob?.cancel()
        transitionJob = viewModelScope.launch {
            // The wait is at least 500 ms, followed by up to 3 s for the feedback clip, so about
            // 3.5 s at most.
            delay(500)
            awaitFeedback()
            advanceIfCurrent(currentId)
        }
    }

    fun advanceWrongAnswer() {
        val state = mutableState.value
        val attempt = state.attempt ?: return
        if (!active || state.exitConfirmation || state.advancing || !attempt.isCurrentQuestionAnswered || attempt.answeredCorrectly) {
            return
        }
        val currentId = attempt.currentQuestion?.id ?: return
        // Blocks repeated taps until advanceIfCurrent, a close request or deactivation clears the flag.
        mutableState.value = state.copy(advancing = true)
        transitionJob?.cancel()
        transitionJob = viewModelScope.launch {
            awaitFeedback()
            advanceIfCurrent(currentId)
        }
    }

    // Waits until the feedback clip is no longer playing, for at most three seconds.
    private suspend fun awaitFeedback() {
        val id = feedbackId ?: return
        withTimeoutOrNull(3_000) {
            // Returns once the playing id is anything but the feedback id, such as null after the
            // clip ends.
            playingId.first { it != id }
        }
    }

    private fun advanceIfCurrent(questionId: String) {
        val state = mutableState.value
        // Guards against stale jobs: the advance applies only if the same question is still
        // current and no exit dialog is open.
        if (!active || state.exitConfirmation || state.attempt?.currentQuestion?.id != questionId) return
        val updatedAttempt = state.attempt?.advance() ?: return
        audio.stop()
        val updatedProgress = if (updatedAttempt.isFinished) {
            // Progress is recorded and saved only when the attempt finishes; a null from record
            // keeps the old progress.
            state.progress.record(updatedAttempt, state.levels) ?: state.progress
        } else {
            state.progress
        }
        if (updatedAttempt.isFinished) {
            repository.saveProgress(updatedProgress)
        }
        mutableState.value = state.copy(
            progress = updatedProgress,
            attempt = updatedAttempt,
            questionAudioDone = false,
            advancing = false,
        )
        if (!updatedAttempt.isFinished) playCurrentQuestion()
    }

    fun toggleQuestionAudio() {
        if (!active || mutableState.value.exitConfirmation) return
        // A tap while any clip plays, including feedback, stops it; otherwise it replays the
        // current question.
        if (playingId.value != null) audio.stop() else playCurrentQuestion()
    }

    private fun playCurrentQuestion() {
        if (!active) return
        val question = mutableState.value.attempt?.currentQuestion ?: return
        val audioId = question.audioResource ?: return
        mutableState.value = mutableState.value.copy(questionAudioDone = false, audioError = false)
        // Both callbacks check that the question is still current, so a late callback from a
        // previous question cannot mark the new one as done or failed.
        audio.play("audio/challenge/$audioId.tcaudio", question.id, onComplete = {
            if (mutableState.value.attempt?.currentQuestion?.id == question.id) {
                mutableState.value = mutableState.value.copy(questionAudioDone = true)
            }
        }) {
            if (mutableState.value.attempt?.currentQuestion?.id == question.id) {
                mutableState.value = mutableState.value.copy(audioError = true)
            }
        }
    }

    private fun cancelPlaybackAndTransition() {
        transitionJob?.cancel()
        transitionJob = null
        audio.stop()
        // With feedbackId cleared, a later awaitFeedback returns immediately instead of waiting.
        feedbackId = null
    }

    override fun onCleared() {
        cancelPlaybackAndTransition()
        // Pending work is cancelled before the player is released, so no job touches the player
        // afterwards.
        audio.release()
    }
}
