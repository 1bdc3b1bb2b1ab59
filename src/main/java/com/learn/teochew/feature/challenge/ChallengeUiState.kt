/*
 * Immutable snapshot of the challenge screen's state; new states are made with the data class
 * copy().
 */
package com.learn.teochew.feature.challenge

/**
 * Every field has a default, so ChallengeUiState() means still loading, with no levels and null
 * preparingLevel and attempt.
 */
data class ChallengeUiState(
    val levels: List<ChallengeLevel> = emptyList(),
    val progress: ChallengeProgress = ChallengeProgress(),
    val loading: Boolean = true,
    val loadFailed: Boolean = false,
    val preparingLevel: ChallengeLevel? = null,
    val attempt: ChallengeAttempt? = null,
    val exitConfirmation: Boolean = false,
    val audioError: Boolean = false,
    val questionAudioDone: Boolean = false,
    val advancing: Boolean = false
)
