/*
 * Serializable tongue-twister record whose audio asset path is derived from audioResource.
 */
package com.learn.teochew.feature.tonguetwister

import kotlinx.serialization.Serializable

@Serializable
data class TongueTwister(
    val id: String,
    val title: String,
    val lines: List<TongueTwisterLine>,
    val audioResource: String,
) {
    /**
     * Rebuilt on each read, e.g. "abc" gives "audio/tongueTwisters/abc.tcaudio".
     */
    val assetPath: String
        get() = "audio/tongueTwisters/$audioResource.tcaudio"
}
