/*
 * Parses a JSON question bank and runs validate on it, so decode either returns a checked catalog
 * or throws. validate fails through require with an IllegalArgumentException at the first broken
 * rule. Level ids must be positive and unique. Question ids must be unique across all levels, not
 * just within one.
 */
package com.learn.teochew.feature.challenge

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class ChallengeCatalog(
    val levels: List<ChallengeLevel>,
) {
    fun validate() {
        require(levels.isNotEmpty()) { "题库没有关卡" }
        val levelIds = mutableSetOf<Int>()
        val questionIds = mutableSetOf<String>()
        levels.forEach { level ->
            require(level.id > 0 && levelIds.add(level.id)) { "关卡编号无效或重复" }
            require(level.title.isNotBlank() && level.questions.isNotEmpty()) { "关卡内容不完整" }
            level.questions.forEach { question ->
                require(question.id.isNotBlank() && questionIds.add(question.id)) { "题目编号无效或重复" }
                require(question.prompt.isNotBlank() && question.sourceRow > 0) { "题目内容不完整" }
                require(question.options.size >= 2 && question.options.all(String::isNotBlank)) { "选项不完整" }
                require(question.correctAnswerIndex in question.options.indices) { "答案超出选项范围" }
                // Resource names may hold only ASCII letters, digits and underscores; null means
                // no audio.
                require(question.audioResource == null || question.audioResource.matches(RESOURCE_NAME))
                require(question.imageName == null || question.imageName.matches(RESOURCE_NAME))
            }
        }
    }

    companion object {
        /**
         * Unknown JSON keys are skipped instead of failing the decode.
         */
        private val json = Json { ignoreUnknownKeys = true }
        private val RESOURCE_NAME = Regex("[a-zA-Z0-9_]+")

        fun decode(text: String): ChallengeCatalog = json.decodeFromString<ChallengeCatalog>(text)
            .also(ChallengeCatalog::validate)
    }
}
