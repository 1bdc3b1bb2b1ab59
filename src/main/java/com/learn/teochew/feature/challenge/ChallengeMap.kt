/*
 * Draws the challenge screen as a scrolling column of level platforms linked by a winding painted
 * path, with a bottom bar showing how many levels are passed and a button for the next level, and
 * also draws a full-screen departure splash for one level. ChallengeMap asks ChallengeProgress for
 * each level's unlocked, passed and best-score state. It passes taps on unlocked rows and on the
 * bar button to onSelect. LevelPlatform turns those flags into one platform's look. ChallengeMap
 * extends ColumnScope because the scrolling area uses weight, so it must be called inside a
 * Column.
 */
package com.learn.teochew.feature.challenge

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.learn.teochew.ui.components.AssetImage
import com.learn.teochew.ui.theme.AppColors

@Composable
fun ColumnScope.ChallengeMap(
    levels: List<ChallengeLevel>,
    progress: ChallengeProgress,
    onSelect: (ChallengeLevel) -> Unit,
) {
    // Large font scales switch to a stacked single-column layout without the winding path.
    val largeFont = LocalDensity.current.fontScale >= 1.4f
    // Used both by the bar text and to choose the action label.
    val passedCount = levels.count(progress::hasPassed)
    // This is the first unlocked, unpassed level. If there is none, the first level is used
    // instead, so it is null only for an empty list. Example: with level 1 passed and level 2
    // unlocked, the result is level 2.
    val nextLevel = levels.firstOrNull { progress.isUnlocked(it, levels) && !progress.hasPassed(it) } ?: levels.firstOrNull()

    // weight(1f) gives the scroll area the leftover column height, which keeps the bar below it on
    // screen.
    Box(
        Modifier
            .weight(1f)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .testTag("challenge.map"),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The Canvas and the row Column share this Box, so the path lies behind the rows. Width is
        // capped at 720dp and centred by the outer Box.
        Box(
            Modifier
                .widthIn(max = 720.dp)
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Path zig-zagging between the left and right platform positions, one row per level.
            if (!largeFont) Canvas(Modifier.fillMaxWidth().height((levels.size * 128).dp)) {
                // One step equals the compact minimum row height, so each path point lines up with
                // its row's vertical centre.
                val step = 128.dp.toPx()
                val path = Path()
                for (idx in levels.indices) {
                    // Even rows sit near the centre of the left half and odd rows near the centre
                    // of the right half, matching where the Row puts each platform.
                    val x = size.width * if (idx % 2 == 0) 0.24f else 0.76f
                    // Example: index 2 gives 2.5 × 128dp = 320dp, which is the middle of the third
                    // row.
                    val y = (idx + 0.5f) * step
                    if (idx == 0) path.moveTo(x, y) else {
                        // The previous point's x is found by flipping the parity rather than being
                        // stored.
                        val previousX = size.width * if (idx % 2 == 0) 0.76f else 0.24f
                        // Both control points sit halfway between the two rows, one above each
                        // end, which gives an S-curve. For index 1 it runs from (0.24w, 64dp) to
                        // (0.76w, 192dp) through controls at 128dp.
                        path.cubicTo(previousX, y - step / 2f, x, y - step / 2f, x, y)
                    }
                }
                // The widest stroke is drawn first so each narrower one lands on top: a
                // translucent halo, then the body, then a thin centre line.
                drawPath(path, ChallengeColors.gold.copy(alpha = .30f), style = Stroke(28.dp.toPx(), cap = StrokeCap.Round))
                drawPath(path, ChallengeColors.paleGold, style = Stroke(18.dp.toPx(), cap = StrokeCap.Round))
                drawPath(path, ChallengeColors.cream.copy(alpha = .85f), style = Stroke(3.dp.toPx(), cap = StrokeCap.Round))
            }
            Column {
                levels.forEachIndexed { index, level ->
                    val unlocked = progress.isUnlocked(level, levels)
                    val passed = progress.hasPassed(level)
                    // Passed is checked before unlocked, so a passed level always gets the passed
                    // label.
                    val status = when { passed -> "\u901a\u5173\u6210\u529f"; unlocked -> "\u53ef\u6311\u6218"; else -> "\u672a\u89e3\u9501" }
                    // If there is no best count, this stays empty and the spoken state ends after
                    // the pass requirement.
                    val bestText = progress.bestCorrectCount(level)?.let { "\uff0c\u6700\u4f73\u6210\u7ee9\uff1a\u7b54\u5bf9 $it / ${level.questions.size} \u9898" } ?: ""
                    // Merging makes each row a single accessibility node. A locked row is still
                    // described but its click is disabled.
                    val rowModifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = if (largeFont) 156.dp else 128.dp)
                        .testTag("challenge.level.${level.id}")
                        .semantics(mergeDescendants = true) {
                            contentDescription = "\u7b2c ${level.id} \u5173\uff0c${level.title}"
                            stateDescription = "$status\uff0c${level.questions.size} \u9053\u9898\uff0c\u7b54\u5bf9 ${level.requiredCorrectCount} \u9898\u901a\u5173$bestText"
                        }
                        .clickable(enabled = unlocked, role = Role.Button) { onSelect(level) }
                    // Once every level is passed, nextLevel falls back to a passed level, so no
                    // row is marked current.
                    val current = level == nextLevel && !passed
                    // The large-font layout stacks the platform above the title. It needs the
                    // taller minimum row because no path is drawn here.
                    if (largeFont) Column(rowModifier.padding(vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        LevelPlatform(level.id, unlocked, passed, current)
                        Text(level.title, color = ChallengeColors.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    } else Row(rowModifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // Even rows put the platform left and the title right, and odd rows mirror
                        // this, matching the x positions of the path.
                        if (index % 2 == 0) { Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { LevelPlatform(level.id, unlocked, passed, current) }
                            Text(level.title, Modifier.weight(1f).padding(horizontal = 8.dp), ChallengeColors.ink, 22.sp, textAlign = TextAlign.Start, fontWeight = FontWeight.Bold)
                        } else {
                            Text(level.title, Modifier.weight(1f).padding(horizontal = 8.dp), ChallengeColors.ink, 22.sp, textAlign = TextAlign.End, fontWeight = FontWeight.Bold)
                            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { LevelPlatform(level.id, unlocked, passed, current) }
                        }
                    }
                }
            }
        }
    }

    // The all-passed check runs first. An empty list also matches it, but then nextLevel is null
    // and no button appears. An empty bestScores is taken as no attempt made yet.
    val actionLabel = when {
        passedCount == levels.size -> "\u91cd\u6e29\u4e61\u97f3"
        progress.bestScores.isEmpty() -> "\u5f00\u59cb\u95ef\u5173"
        else -> "\u7ee7\u7eed\u95ef\u5173"
    }
    if (largeFont) Column(
        Modifier
            .fillMaxWidth()
            .background(ChallengeColors.surface)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The large-font layout shows the full passed label as visible text.
        Text("\u5df2\u901a\u5173 $passedCount / ${levels.size}", color = ChallengeColors.ink, fontSize = 20.sp)
        // The button re-selects nextLevel through the same onSelect as a row tap. After every
        // level is passed, this means the first level.
        nextLevel?.let { ChallengeAction(actionLabel, { onSelect(it) }, Modifier.fillMaxWidth().testTag("challenge.continue")) }
    } else Row(
        Modifier
            .fillMaxWidth()
            .background(ChallengeColors.surface)
            .padding(horizontal = 24.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The compact bar shows only the numbers, and this semantics block gives screen readers
        // the full label.
        Text("$passedCount / ${levels.size}", Modifier.semantics(false) { contentDescription = "\u5df2\u901a\u5173 $passedCount / ${levels.size}" }, ChallengeColors.ink, fontSize = 20.sp)
        nextLevel?.let { ChallengeAction(actionLabel, { onSelect(it) }, Modifier.testTag("challenge.continue")) }
    }
}

/**
 * Layers a cropped full-screen image, a darkening gradient and the text column.
 */
@Composable
fun ChallengeDeparture(level: ChallengeLevel, onBack: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AssetImage("challenge_promo_portrait", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // The gradient goes from a light tint at the top, through clear, to solid midnight at the
        // bottom, darkening behind the header and the text.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(ChallengeColors.midnight.copy(alpha = .30f), Color.Transparent, ChallengeColors.midnight))))
        Column(Modifier.fillMaxSize().statusBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // With an empty title, the header serves only to give the back action to onBack.
            ChallengeHeader("", onBack)
            // The spacer takes all free height, which pushes the text block to the bottom.
            Spacer(Modifier.weight(1f))
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 64.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("\u51fa\u53d1\uff0c\u542c\u89c1\u6f6e\u6c55", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                Text("\u7b2c ${level.id} \u5173 \u00b7 ${level.title}", color = ChallengeColors.paleGold, fontSize = 20.sp, textAlign = TextAlign.Center)
                Text("\u4e00\u5173\u4e00\u8fdb\u6b65\uff0c\u4e00\u53e5\u4e00\u4e61\u97f3", color = Color.White.copy(alpha = .85f), fontSize = 16.sp)
            }
        }
    }
}

/**
 * Paints a drum-shaped platform, with its number and, once the level is unlocked, a corner badge.
 */
@Composable private fun LevelPlatform(number: Int, unlocked: Boolean, passed: Boolean, current: Boolean) {
    // Locked platforms never use accent and fall back to ink, lavender and cream.
    val accent = if (passed) ChallengeColors.jade else AppColors.primary
    val ink = ChallengeColors.ink
    Box(Modifier.size(132.dp, 110.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // The top face is 106×62dp, centred horizontally and 18dp down within the 132×110dp
            // box.
            val w = 106.dp.toPx(); val h = 62.dp.toPx(); val topLeft = Offset((size.width - w) / 2f, 18.dp.toPx())
            // Only the current level gets this wider gold ring, 84dp tall and starting 10dp down.
            if (current) drawOval(ChallengeColors.gold.copy(alpha = .65f), topLeft = Offset(0f, 10.dp.toPx()), size = Size(size.width, 84.dp.toPx()), style = Stroke(1.5.dp.toPx()))
            // A base oval 16dp below the top face forms the drum's bottom.
            drawOval(if (unlocked) accent.copy(alpha = .65f) else ink.copy(alpha = .40f), topLeft + Offset(0f, 16.dp.toPx()), Size(w, h))
            // This rectangle joins the mid-heights of the top and base ovals to form the side
            // wall, so it must be drawn before the top face.
            drawRect(if (unlocked) accent else ChallengeColors.lavender, topLeft + Offset(0f, h / 2f), Size(w, 16.dp.toPx()))
            drawOval(Brush.verticalGradient(if (unlocked) listOf(ChallengeColors.lavender, accent) else listOf(ChallengeColors.cream, ChallengeColors.lavender)), topLeft, Size(w, h))
            // The rim is drawn last so it outlines the top face.
            drawOval(ChallengeColors.paleGold, topLeft, Size(w, h), style = Stroke(2.5.dp.toPx()))
        }
        // The number is padded to two digits: 3 shows as "03", and 12 stays "12".
        Text(
            number.toString().padStart(2, '0'),
            Modifier.padding(bottom = 14.dp),
            if (unlocked) ChallengeColors.cream else ChallengeColors.ink.copy(alpha = .70f),
            fontSize = 28.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        // The badge is a check once passed and a play arrow otherwise. Its icon has no description
        // because the row's merged semantics already state this.
        if (unlocked) Box(Modifier.align(Alignment.BottomEnd).padding(end = 9.dp, bottom = 9.dp).size(28.dp).background(ChallengeColors.paleGold, CircleShape), contentAlignment = Alignment.Center) {
            Icon(if (passed) Icons.Filled.Check else Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(17.dp), tint = ChallengeColors.ink)
        }
    }
}
