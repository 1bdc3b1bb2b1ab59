/*
 * The four home topics, each with its Chinese display name.
 */
package com.learn.teochew.feature.home

// MARK: - Topics
enum class HomeTopic(val displayName: String) {
    Vocabulary("词汇"),
    Dialogue("对话"),
    ChaoYun("潮韵"),
    Phonetic("声韵"),
}
