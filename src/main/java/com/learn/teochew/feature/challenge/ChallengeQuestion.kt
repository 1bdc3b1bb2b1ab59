/*
 * Holds one serializable multiple-choice question, where correctAnswerIndex selects the right
 * entry in options, plus optional media names.
 */
package com.learn.teochew.feature.challenge

import kotlinx.serialization.Serializable

@Serializable
data class ChallengeQuestion(
    val id: String,
    val prompt: String,
    val cue: String,
    val options: List<String>,
    val correctAnswerIndex: Int,
    val audioResource: String? = null,
    val imageName: String? = null,
    val sourceRow: Int
)
