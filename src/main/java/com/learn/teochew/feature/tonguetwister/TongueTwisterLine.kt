/*
 * Pairs one line of a twister's text with its romanization.
 */
package com.learn.teochew.feature.tonguetwister

import kotlinx.serialization.Serializable

@Serializable data class TongueTwisterLine(val text: String, val romanization: String)
