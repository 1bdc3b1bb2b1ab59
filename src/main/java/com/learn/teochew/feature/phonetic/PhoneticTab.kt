package com.learn.teochew.feature.phonetic

/** 音标 Tab：声母 / 韵母 / 八音。 */
internal enum class PhoneticTab(val label: String) { Initials("声母"), Finals("韵母"), Tones("八音") }
