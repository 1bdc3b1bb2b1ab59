package com.learn.teochew.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.learn.teochew.core.model.TeochewPhrase

/**
 * Dialogue lines carry the same fields as phrases, so the card shows, expands, plays and shares
 * them exactly as PhraseCard does.
 */
@Composable
fun DialogueCard(
    phrase: TeochewPhrase,
    isExpanded: Boolean,
    isFavorite: Boolean,
    onToggleExpand: () -> Boolean,
    onToggleFavorite: () -> Unit,
    modifier: Modifier = Modifier
) = PhraseCard(phrase, isExpanded, isFavorite, onToggleExpand, onToggleFavorite, modifier)
