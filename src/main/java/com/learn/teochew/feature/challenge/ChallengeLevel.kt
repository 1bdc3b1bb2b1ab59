package com.learn.teochew.feature.challenge

import kotlinx.serialization.Serializable

/**
 * 闯关的一个关卡：本关的题目必须全部作答，答对率要达到 80% 才能过关。
 * [ChallengeProgress] 按关卡 [id] 记录最好成绩。
 */
@Serializable
data class ChallengeLevel(
    val id: Int,
    val title: String,
    val subtitle: String,
    val questions: List<ChallengeQuestion>,
) {
    /** 过关所需的最少答对题数：按 80% 向上取整。 */
    val requiredCorrectCount: Int
        get() = questions.size - (questions.size / 5)
}
