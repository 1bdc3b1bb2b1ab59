package com.learn.teochew.feature.phonetic

/** A single final sound pill. */
data class FinalPill(val symbol: String, val example: String, val ipa: String, val audio: String)
