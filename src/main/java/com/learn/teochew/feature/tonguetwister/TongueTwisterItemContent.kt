/*
 * Builds the card for one tongue twister from state shared by all items, so expandedId and
 * playingId each name at most one item at a time. The card only receives flags and callbacks, and
 * those callbacks write back to the shared state and drive the audio player.
 */
package com.learn.teochew.feature.tonguetwister

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

import com.learn.teochew.core.audio.FixedAssetAudioPlayer

// Content for one item in the twister list: the card for the item at [index],
// numbered from 1, with its expand/collapse and play/stop actions.
@Composable
internal fun TongueTwisterItemContent(
    twister: TongueTwister,
    index: Int,
    accent: Color,
    audio: FixedAssetAudioPlayer,
    expandedId: MutableState<String?>,
    playingId: State<String?>,
    speed: MutableFloatState,
    showRomanization: MutableState<Boolean>,
    audioFailed: MutableState<Boolean>,
) {
    val position = index + 1
    // Stops audio first and clears the failure flag. Because only one id is stored, expanding this
    // card collapses whichever card was open.
    val onToggle = {
        audio.stop()
        audioFailed.value = false
        expandedId.value = if (expandedId.value == twister.id) null else twister.id
    }
    val onPlay: () -> Unit = {
        audioFailed.value = false
        if (playingId.value == twister.id) {
            audio.stop()
        } else {
            // Plays this item's asset at the current speed. The trailing lambda sets audioFailed
            // whenever the player invokes it.
            audio.play(twister.assetPath, twister.id, speed.floatValue) {
                audioFailed.value = true
            }
        }
    }
    TongueTwisterCard(
        twister = twister,
        position = position,
        expanded = expandedId.value == twister.id,
        playing = playingId.value == twister.id,
        showRomanization = showRomanization.value,
        accent = accent,
        onToggle = onToggle,
        onPlay = onPlay,
    )
}
