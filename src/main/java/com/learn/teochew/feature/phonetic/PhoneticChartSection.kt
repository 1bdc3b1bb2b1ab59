/*
 * Renders a phonetic chart with three tabs (initials, finals and tones), where every tappable card
 * plays its sound and highlights while that sound is playing. PhoneticChartSection owns the
 * selected tab and reads the current playing id from AudioManager once, then passes it down. Each
 * card compares that id with its own audio id, so the highlight follows what AudioManager reports
 * rather than the tap itself. Initials and finals sit inside the shared GroupCard frame with a
 * header and an inset divider, while tone rows are standalone cards.
 */
package com.learn.teochew.feature.phonetic

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.learn.teochew.core.audio.AudioManager
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.AppColors
import com.learn.teochew.ui.theme.LocalAppDarkTheme

/**
 * Entry point of the chart; it holds only the tab choice, and all chart content comes from the
 * initialGroups, teochewFinalSections and teochewToneRows collections.
 */
@Composable
fun PhoneticChartSection() {
    // rememberSaveable keeps the chosen tab across configuration changes and process recreation,
    // which plain remember would lose, so rotating the screen does not jump back to Initials.
    var tab by rememberSaveable { mutableStateOf(PhoneticTab.Initials) }
    // collectAsState subscribes to AudioManager's playing-id flow, so every card recomposes when
    // playback starts or stops; a null value means no card is highlighted.
    val playingId by AudioManager.currentPlayingId.collectAsState()

    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        PhoneticTabSwitcher(selected = tab, onSelect = { tab = it })
        // Only the selected tab's content is composed, so switching tabs discards the other tabs'
        // cards entirely instead of hiding them.
        when (tab) {
            PhoneticTab.Initials -> InitialsContent(playingId)
            PhoneticTab.Finals -> FinalsContent(playingId)
            PhoneticTab.Tones -> TonesContent(playingId)
        }
    }
}

/**
 * Segmented control whose segments come straight from PhoneticTab.entries, so the enum's
 * declaration order sets their left-to-right order.
 */
@Composable
private fun PhoneticTabSwitcher(selected: PhoneticTab, onSelect: (PhoneticTab) -> Unit) {
    val darkTheme = LocalAppDarkTheme.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(50))
            .background(AppColors.primary.copy(alpha = if (darkTheme) 0.15f else 0.08f))
            .padding(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        PhoneticTab.entries.forEach { tab ->
            val isSelected = tab == selected
            // Every segment gets weight 1f, so with three tabs each takes a third of the row after
            // the 4dp outer padding.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(50))
                    .background(if (isSelected) AppColors.primary else Color.Transparent)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { onSelect(tab) }
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    tab.label,
                    color = if (isSelected) Color.White else AdaptiveColors.textSecondary,
                    fontSize = 15.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Stacks one card per initial group in list order, passing the same playing id to each.
 */
@Composable
private fun InitialsContent(playingId: String?) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        initialGroups.forEach { group ->
            InitialGroupCard(group, playingId)
        }
    }
}

/**
 * Lays out a group's initials two per row under a header whose count badge shows the group's item
 * count followed by 个.
 */
@Composable
private fun InitialGroupCard(group: InitialGroup, playingId: String?) {
    GroupCard(accentColor = group.accent) {
        GroupHeader(
            accentColor = group.accent,
            title = group.name,
            description = group.subtitle,
            countLabel = "${group.items.size} 个",
        )
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // chunked(2) splits the items into pairs; for example, five initials give rows of 2, 2
            // and 1.
            group.items.chunked(2).forEach { rowPair ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowPair.forEach { row ->
                        InitialCard(
                            row = row,
                            accentColor = group.accent,
                            isPlaying = playingId == row.audio,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // A trailing Spacer with the same weight keeps a lone last card at half width
                    // instead of stretching across the row, so it lines up with the column above.
                    if (rowPair.size == 1) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * One tappable initial: a fixed-width badge showing the pinyin and IPA, then the example and note,
 * with a speaker icon laid over the top-right corner.
 */
@Composable
private fun InitialCard(
    row: InitialRow,
    accentColor: Color,
    isPlaying: Boolean,
    modifier: Modifier = Modifier,
) {
    val darkTheme = LocalAppDarkTheme.current
    // A Box is used so the icon can be aligned to TopEnd over the Row instead of taking part in
    // its layout.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (isPlaying) accentColor.copy(alpha = 0.12f) else Color.Transparent)
            .border(
                width = if (isPlaying) 2.dp else 1.dp,
                color = accentColor.copy(alpha = if (isPlaying) 0.9f else if (darkTheme) 0.25f else 0.15f),
                shape = RoundedCornerShape(10.dp),
            )
            .clickable { AudioManager.playPhonetic(row.audio) },
    ) {
        Row(
            modifier = Modifier.padding(start = 10.dp, end = 22.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed 54dp badge width keeps the example text starting at the same x in every
            // card, whatever the pinyin's length.
            Column(
                modifier = Modifier
                    .width(54.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(accentColor.copy(alpha = if (darkTheme) 0.18f else 0.09f))
                    .padding(vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    row.pinyin,
                    color = accentColor,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                )
                Text(
                    row.ipa,
                    color = accentColor.copy(alpha = 0.7f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    row.example,
                    color = AdaptiveColors.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                Spacer(Modifier.height(3.dp))
                // The note may wrap to two lines, while the pinyin, IPA and example are each
                // limited to one.
                Text(
                    row.note,
                    color = AdaptiveColors.textSecondary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Normal,
                    maxLines = 2,
                )
            }
        }
        Icon(
            imageVector = Icons.AutoMirrored.Filled.VolumeUp,
            contentDescription = "播放 ${row.pinyin}",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 7.dp, end = 7.dp)
                .size(14.dp),
            tint = accentColor.copy(alpha = if (isPlaying) 1f else 0.62f),
        )
    }
}

/**
 * Stacks one card per final section in list order.
 */
@Composable
private fun FinalsContent(playingId: String?) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        teochewFinalSections.forEach { section ->
            FinalSectionCard(section, playingId)
        }
    }
}

/**
 * Final section card: a numbered square, name and subtitle, a count badge, a divider, then the
 * finals in a four-column grid.
 */
@Composable
private fun FinalSectionCard(section: FinalSection, playingId: String?) {
    val darkTheme = LocalAppDarkTheme.current
    GroupCard(accentColor = section.accent) {
        Row(
            modifier = Modifier.padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(section.accent.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                // Shows section.groupIndex as the number inside the square, not the section's
                // position in the list.
                Text(
                    section.groupIndex.toString(),
                    color = section.accent,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    section.name,
                    color = AdaptiveColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    section.subtitle,
                    color = AdaptiveColors.textSecondary,
                    fontSize = 11.5.sp,
                    maxLines = 1,
                )
            }
            Text(
                "${section.items.size} 个",
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(section.accent.copy(alpha = 0.1f))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = section.accent,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        SectionDivider(section.accent)
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // chunked(4) gives rows of four; for example, ten finals give rows of 4, 4 and 2, and
            // the last row gets two spacers.
            section.items.chunked(4).forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { pill ->
                        FinalPillView(
                            pill = pill,
                            color = section.accent,
                            isPlaying = playingId == pill.audio,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // Fill a short last row so every pill keeps the same width
                    repeat(4 - row.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * One final as a small pill showing its symbol plus one secondary line, tappable to play its
 * audio.
 */
@Composable
private fun FinalPillView(
    pill: FinalPill,
    color: Color,
    isPlaying: Boolean,
    modifier: Modifier = Modifier,
) {
    val darkTheme = LocalAppDarkTheme.current
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(color.copy(alpha = if (isPlaying || darkTheme) 0.18f else 0.08f))
            .border(
                width = if (isPlaying) 2.dp else 0.8f.dp,
                color = color.copy(alpha = if (isPlaying) 0.9f else if (darkTheme) 0.3f else 0.18f),
                shape = RoundedCornerShape(10.dp),
            )
            .clickable { AudioManager.playPhonetic(pill.audio) }
            .padding(vertical = 7.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            pill.symbol,
            color = color,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            maxLines = 1,
        )
        // The example takes priority over the IPA, and only one of the two is ever shown.
        when {
            pill.example.isNotEmpty() -> Text(
                pill.example,
                color = color.copy(alpha = 0.75f),
                fontSize = 11.sp,
            )
            // When both strings are empty, a 15dp spacer fills the second line's place so the pill
            // does not shrink below its neighbours in the same row.
            pill.ipa.isNotEmpty() -> Text(
                pill.ipa,
                color = color.copy(alpha = 0.75f),
                fontSize = 11.sp,
            )
            else -> Spacer(Modifier.height(15.dp))
        }
    }
}

/**
 * Lists the tone rows, working out here whether each one matches the playing id.
 */
@Composable
private fun TonesContent(playingId: String?) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        teochewToneRows.forEach { row ->
            ToneCard(row = row, isPlaying = playingId == row.audio)
        }
    }
}

/**
 * Full-width tone card: a large marker tile, the tone name with its example, and a state icon.
 */
@Composable
private fun ToneCard(row: ToneRow, isPlaying: Boolean) {
    val darkTheme = LocalAppDarkTheme.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(if (isPlaying) AppColors.primary.copy(alpha = 0.12f) else AdaptiveColors.cardBackground)
            .border(
                width = if (isPlaying) 2.dp else 1.dp,
                color = AppColors.primary.copy(alpha = if (isPlaying) 0.9f else if (darkTheme) 0.25f else 0.1f),
                shape = RoundedCornerShape(18.dp),
            )
            .clickable { AudioManager.playPhonetic(row.audio) }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(AppColors.primary.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center,
        ) {
            // The marker is drawn as plain text at 26sp, so whatever row.marker holds is shown
            // unchanged.
            Text(
                row.marker,
                color = AppColors.primary,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(row.name, color = AdaptiveColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(
                "例：${row.exampleChar} ${row.examplePron}",
                color = AdaptiveColors.textSecondary,
                fontSize = 13.sp,
            )
        }
        // The icon swaps from PlayCircle to VolumeUp while playing, and its content description
        // changes with it so screen readers report the state.
        Icon(
            imageVector = if (isPlaying) Icons.AutoMirrored.Filled.VolumeUp else Icons.Filled.PlayCircle,
            contentDescription = if (isPlaying) "正在播放" else "播放",
            modifier = Modifier.size(28.dp),
            tint = AppColors.primary.copy(alpha = 0.85f),
        )
    }
}

/**
 * Shared rounded frame for the initial and final cards; the caller's content is placed in a
 * Column, so its children stack vertically.
 */
@Composable
private fun GroupCard(accentColor: Color, content: @Composable () -> Unit) {
    val darkTheme = LocalAppDarkTheme.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(AdaptiveColors.cardBackground)
            .border(
                width = 1.dp,
                color = accentColor.copy(alpha = if (darkTheme) 0.25f else 0.1f),
                shape = RoundedCornerShape(14.dp),
            ),
    ) {
        content()
    }
}

/**
 * Header row with an accent bar, the title, a dot separator and the description, then an optional
 * count badge, followed by a divider.
 */
@Composable
private fun GroupHeader(accentColor: Color, title: String, description: String, countLabel: String?) {
    Column {
        Row(
            modifier = Modifier.padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(20.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(accentColor),
            )
            Spacer(Modifier.width(8.dp))
            Text(title, color = accentColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(" · ", color = AdaptiveColors.textSecondary)
            // The description's weight 1f takes the leftover width, pushing the count badge to the
            // right edge.
            Text(
                description,
                color = AdaptiveColors.textSecondary,
                fontSize = 12.sp,
                modifier = Modifier.weight(1f),
            )
            // A null countLabel omits the badge entirely; the one caller in this file always
            // passes a count.
            countLabel?.let {
                Text(
                    it,
                    modifier = Modifier
                        .clip(RoundedCornerShape(7.dp))
                        .background(accentColor.copy(alpha = 0.1f))
                        .padding(horizontal = 7.dp, vertical = 3.dp),
                    color = accentColor.copy(alpha = 0.8f),
                    fontSize = 11.sp,
                )
            }
        }
        SectionDivider(accentColor)
    }
}

/**
 * Draws a 1dp line at 15% of the accent colour across the card.
 */
@Composable
private fun SectionDivider(color: Color) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp)
            .height(1.dp)
            .background(color.copy(alpha = 0.15f)),
    )
}
