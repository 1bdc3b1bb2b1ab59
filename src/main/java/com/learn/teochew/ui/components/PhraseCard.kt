/*
 * Renders one phrase as a card whose Chinese text and English gloss are always shown, with a
 * Teochew section below that opens and closes under the caller's control. The caller owns the
 * expanded and favorite states and is told of taps through the two callbacks; the card itself
 * keeps only whether its share dialog is open. Playback state is read from the shared AudioManager
 * flow, so every card recomposes when the playing id changes and marks itself as current by
 * matching its phrase id. Audio starts from the play button or, with the auto-play setting on,
 * from tapping a collapsed card to expand it.
 */
package com.learn.teochew.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.learn.teochew.core.audio.AudioManager
import com.learn.teochew.core.data.AppSettingsManager
import com.learn.teochew.core.model.TeochewPhrase
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.AppColors
import com.learn.teochew.ui.theme.cardStyle

/**
 * PhraseCard with expandable Teochew section.
 * - Tap card to expand/collapse; with auto-play on, the phrase plays when it expands
 */
@Composable
fun PhraseCard(
    phrase: TeochewPhrase,
    isExpanded: Boolean,
    isFavorite: Boolean,
    onToggleExpand: () -> Boolean,
    onToggleFavorite: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Holds a single id shared by all cards, and any change recomposes each card that collects it.
    val currentPlayingId by AudioManager.currentPlayingId.collectAsState()
    // True only for the card whose phrase id equals the playing id; it picks the play icon and
    // stops the same phrase from being started again.
    val isCurrent = currentPlayingId == phrase.id
    val autoPlayAudio by AppSettingsManager.autoPlayAudio.collectAsState()
    // Remembered without a key, so it survives recomposition but is lost when the card leaves
    // composition.
    var showShareDialog by remember { mutableStateOf(false) }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .cardStyle()
            .animateContentSize()
    ) {
        // ── Chinese section (always visible) ────────────────
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The caller flips its own expanded state and reports the new state, while
                    // isExpanded still holds the value from before this tap because no
                    // recomposition has happened yet.
                    val willExpand = onToggleExpand()
                    // Playback fires only on a collapsed-to-expanded change with the setting on:
                    // isExpanded false and willExpand true plays, while collapsing (isExpanded
                    // true) never does, even if the callback returned true.
                    if (willExpand && !isExpanded && autoPlayAudio) {
                        if (!isCurrent) {
                            // The isCurrent guard keeps expanding a card whose phrase is already
                            // playing from restarting it; the Chinese text is passed along with
                            // the id.
                            AudioManager.playPhrase(phrase.id, phrase.chinese)
                        }
                    }
                }
                .padding(horizontal = 16.dp, vertical = 15.dp)
        ) {
            // Giving the text weight lets it take all leftover width, which pins the favorite icon
            // to the end and makes long text wrap instead of pushing the icon out.
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The favorite icon beside this text has its own clickable, which takes the tap,
                // so toggling a favorite does not also expand or collapse the card.
                Text(
                    text = phrase.chinese,
                    modifier = Modifier.weight(1f),
                    color = AdaptiveColors.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium
                )

                // Favorite button
                Icon(
                    if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = "收藏",
                    modifier = Modifier
                        .size(24.dp)
                        .clickable { onToggleFavorite() },
                    tint = if (isFavorite) AppColors.favorite else AdaptiveColors.textSecondary
                )
            }

            // English
            if (!phrase.english.isNullOrEmpty()) {
                // A Spacer with top padding takes that padding as its height, giving a 3dp gap; it
                // sits inside the check so a missing gloss leaves no gap.
                Spacer(modifier = Modifier.padding(top = 3.dp))
                Text(
                    text = phrase.english,
                    color = AdaptiveColors.textSecondary,
                    fontSize = 15.sp
                )
            }
        }

        // ── Teochew section (expandable) ────────────────────
        AnimatedVisibility(
            visible = isExpanded,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically()
        ) {
            // Composed only while visible or animating out; the outer animateContentSize smooths
            // the card's height as this section grows and shrinks.
            Column {
                // Divider
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = AdaptiveColors.textSecondary.copy(alpha = 0.2f)
                )

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = 16.dp, top = 18.dp,
                            end = 16.dp, bottom = 15.dp
                        ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Fills the width left after the two 44dp buttons, so long Teochew text wraps
                    // rather than squeezing them.
                    Column(modifier = Modifier.weight(1f)) {
                        // Teochew characters
                        Text(
                            text = phrase.teochewText,
                            color = AppColors.primary,
                            fontSize = 20.sp
                        )
                        // The romanisation below is wrapped in parentheses, so a teochew value of
                        // abc shows as (abc).
                        Spacer(modifier = Modifier.padding(top = 2.dp))
                        // Romanisation in parentheses
                        Text(
                            text = "(${phrase.teochew})",
                            color = AdaptiveColors.textSecondary,
                            fontSize = 15.sp
                        )
                    }

                    // Share button
                    Box(
                        modifier = Modifier
                            .padding(end = 8.dp)
                            .size(44.dp)
                            .border(1.dp, AppColors.primary.copy(alpha = 0.2f), CircleShape)
                            .clickable { showShareDialog = true },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Filled.Share,
                            contentDescription = "分享",
                            modifier = Modifier.size(18.dp),
                            tint = AppColors.primary
                        )
                    }

                    // Teochew play button
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .background(AppColors.primary, CircleShape)
                            .clickable {
                                // A tap while this phrase is current does nothing; only the icon
                                // changes.
                                if (!isCurrent)
                                    AudioManager.playPhrase(phrase.id, phrase.chinese)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // Shows an equaliser glyph while this phrase is the one playing and a play
                        // arrow otherwise.
                        Icon(
                            if (isCurrent) Icons.Filled.GraphicEq else Icons.Filled.PlayArrow,
                            contentDescription = "播放",
                            modifier = Modifier.size(20.dp),
                            tint = Color.White
                        )
                    }
                }
            }
        }
    }

    // Composed after the card's Column, outside its layout; dismissing clears the local flag,
    // which removes the dialog on the next recomposition.
    if (showShareDialog) {
        ShareCardDialog(
            phrase = phrase,
            onDismiss = { showShareDialog = false }
        )
    }
}
