package com.learn.teochew.feature.phonetic

/** 一行声调：调号 / 调名 / 例字 / 例字拼音 / 音频 key。 */
data class ToneRow(val marker: String, val name: String, val exampleChar: String, val examplePron: String, val audio: String)
