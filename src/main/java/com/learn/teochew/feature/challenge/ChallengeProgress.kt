/*
 * Keeps an immutable record of the best correct count for each challenge level, and derives pass
 * and unlock status from it. The checks chain: record calls isUnlocked, isUnlocked calls hasPassed
 * for each earlier level, and hasPassed reads bestCorrectCount. Any stored score outside
 * 0..question count is treated as absent.
 */
package com.learn.teochew.feature.challenge

/**
 * 闯关进度：每个完整作答过的关卡记下自己曾经达到过的最好答对题数。
 */
data class ChallengeProgress(
    /** 关卡 id → 最好答对题数。没有记录的关卡尚未完整作答过。 */
    val bestScores: Map<Int, Int> = emptyMap(),
) {
    /** 该关卡的最好答对题数；没有有效记录则为空。 */
    fun bestCorrectCount(level: ChallengeLevel): Int? =
        bestScores[level.id]?.takeIf { it in 0..level.questions.size }

    /** 是否已在本关达到过关线（答对率 80%）。 */
    fun hasPassed(level: ChallengeLevel): Boolean =
        level.questions.isNotEmpty() &&
            (bestCorrectCount(level) ?: -1) >= level.requiredCorrectCount

    /**
     * 本关是否已解锁：关卡必须在 [levels] 中且有题目；第一关无需前置，其余每一关都要求
     * **前面所有关卡都已通关**，顺序依赖，不能跳关。[levels] 必须是完整的关卡列表。
     */
    fun isUnlocked(level: ChallengeLevel, levels: List<ChallengeLevel>): Boolean {
        val index = levels.indexOfFirst { it.id == level.id }
        // The equality check also rejects a level that shares an id with a listed one but differs
        // in content.
        if (index < 0 || levels[index] != level || level.questions.isEmpty()) return false
        // For the first level take(0) is empty, so all returns true.
        return levels.take(index).all { hasPassed(it) }
    }

    /**
     * 记入一局已作完的成绩，返回更新后的进度；该局未完整作答或关卡未解锁时返回 null。
     * 已记录的成绩只能被改写为更好的。
     */
    fun record(attempt: ChallengeAttempt, levels: List<ChallengeLevel>): ChallengeProgress? {
        val fullyAttempted = attempt.isFinished && attempt.answeredCount == attempt.level.questions.size
        if (!fullyAttempted || !isUnlocked(attempt.level, levels)) return null
        // A missing or out-of-range score counts as 0. For example, a previous best of 3 with 2
        // correct now keeps 3.
        val previous = bestCorrectCount(attempt.level) ?: 0
        return copy(bestScores = bestScores + (attempt.level.id to maxOf(previous, attempt.correctCount)))
    }

    companion object {
        /** 从保存的成绩恢复；非法条目（id 不为正或成绩为负）直接丢弃。 */
        fun restore(scores: Map<Int, Int>): ChallengeProgress =
            ChallengeProgress(
                bestScores = scores.filterKeys { it > 0 }.filterValues { it >= 0 },
            )
    }
}
