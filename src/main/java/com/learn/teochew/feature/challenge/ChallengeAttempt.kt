/*
 * Holds the immutable state of one run through a level: the answers list runs parallel to the
 * level's questions, and null marks a question not yet answered. Use submit and then advance for
 * each question. Each returns a new copy, or null when the step is not allowed. After the last
 * advance, currentIndex equals the question count, currentQuestion becomes null and isFinished
 * turns true.
 */
package com.learn.teochew.feature.challenge

data class ChallengeAttempt private constructor(
    val level: ChallengeLevel,
    val currentIndex: Int,
    val answers: List<Int?>,
) {
    /**
     * Starts at the first question with every answer null.
     */
    constructor(level: ChallengeLevel) : this(level, 0, List(level.questions.size) { null })

    val currentQuestion: ChallengeQuestion?
        get() = level.questions.getOrNull(currentIndex)
    val currentAnswerIndex: Int?
        get() = answers.getOrNull(currentIndex)
    val isCurrentQuestionAnswered: Boolean
        get() = currentAnswerIndex != null
    val answeredCount: Int
        get() = answers.count { it != null }
    /**
     * A level with no questions is never finished, so it can never be passed.
     */
    val isFinished: Boolean
        get() = level.questions.isNotEmpty() && currentIndex == level.questions.size
    val correctCount: Int
        get() = level.questions.zip(answers).count { (question, answer) ->
            answer != null && question.correctAnswerIndex == answer
        }
    val hasPassed: Boolean
        get() = isFinished && correctCount >= level.requiredCorrectCount
    val answeredCorrectly: Boolean
        get() = currentQuestion != null &&
            currentAnswerIndex == currentQuestion?.correctAnswerIndex

    fun submit(answerIndex: Int): ChallengeAttempt? {
        val question = currentQuestion ?: return null
        // Rejects a second answer to the same question and any index outside the options; with
        // three options, 3 returns null.
        if (isCurrentQuestionAnswered || answerIndex !in question.options.indices) return null
        val updated = answers.mapIndexed { index, answer -> if (index == currentIndex) answerIndex else answer }
        return copy(answers = updated)
    }

    fun advance(): ChallengeAttempt? {
        if (currentQuestion == null || !isCurrentQuestionAnswered) return null
        // From the last question this yields index == size, the finished state.
        return copy(currentIndex = currentIndex + 1)
    }
}
