/*
 * Shows the outcome of a finished challenge attempt: a banner scene with a circular badge holding
 * an icon and the score percentage, then a heading, the raw count of correct answers, a short
 * message and the action buttons. Everything shown is read from the attempt and from whether a
 * next level was supplied, and no state is kept here. The three callbacks are only invoked from
 * the buttons, so the caller decides what retrying, returning to the map or moving on actually
 * does.
 */
package com.learn.teochew.feature.challenge

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.learn.teochew.ui.components.AssetImage
import com.learn.teochew.ui.theme.AppColors

/**
 * Result screen for a finished attempt, where nextLevel is the next level to offer. Null means
 * there is no next level.
 */
@Composable
fun ChallengeResult(
    attempt: ChallengeAttempt,
    nextLevel: ChallengeLevel?,
    onRetry: () -> Unit,
    onMap: () -> Unit,
    onNext: (ChallengeLevel) -> Unit,
) {
    // The width is capped at 640dp so that wide screens show a centred card. The test tag lets UI
    // tests locate this screen.
    Column(
        modifier = Modifier
            .widthIn(max = 640.dp)
            .fillMaxWidth()
            .padding(24.dp)
            .testTag("challenge.result"),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The children of this Box are drawn in order, with later ones on top: the scene image,
        // then a gradient overlay, then the badge.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(230.dp)
                .clip(RoundedCornerShape(28.dp)),
            contentAlignment = Alignment.Center,
        ) {
            AssetImage(
                name = "challenge_cloud_scene",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // This fades from transparent at the top to the challenge surface colour at the
            // bottom, so the cropped image blends into the page below it.
            Box(
                modifier = Modifier.fillMaxSize().background(
                    Brush.verticalGradient(listOf(Color.Transparent, ChallengeColors.surface)),
                ),
            )
            Box(
                modifier = Modifier
                    .size(174.dp)
                    .background(
                        Brush.linearGradient(
                            listOf(Color.White, ChallengeColors.paleGold, ChallengeColors.gold),
                        ),
                        CircleShape,
                    )
                    .border(3.dp, ChallengeColors.paleGold, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The inner ring is 150dp inside the 174dp badge, which leaves a 12dp band on each
                // side between the two borders.
                Box(
                    modifier = Modifier.size(150.dp).border(1.dp, ChallengeColors.gold, CircleShape),
                )
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A trophy icon marks a pass and a refresh icon marks a failure. It has no
                    // content description because the percentage and the heading carry the result.
                    Icon(
                        imageVector = if (attempt.hasPassed) Icons.Filled.EmojiEvents else Icons.Filled.Refresh,
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = Color(0xFF9C662B),
                    )
                    // Integer arithmetic multiplies before dividing, so 7 correct out of 9 gives
                    // 700 / 9 = 77%, truncated rather than rounded. Dividing first would give 0
                    // for any score below full marks.
                    Text(
                        text = "${attempt.correctCount * 100 / attempt.level.questions.size}%",
                        color = ChallengeColors.ink,
                        fontSize = 42.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
            }
        }
        // Marked as a heading for navigation, and as a polite live region so that accessibility
        // services announce changes to this outcome text without interrupting.
        Text("通关成功".takeIf { attempt.hasPassed } ?: "再试一次",
            modifier = Modifier.semantics { heading(); liveRegion = LiveRegionMode.Polite },
            color = ChallengeColors.ink,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // Shows the raw count, for example 7 / 9, next to the rounded-down percentage above.
        Text(
            "答对 ${attempt.correctCount} / ${attempt.level.questions.size} 题",
            color = AppColors.primary,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Failure is checked first, so a failed attempt never shows the all-levels-complete text,
        // even when nextLevel is null.
        val body = when {
            !attempt.hasPassed -> "本次正确率未达到 80%，再练习一次吧。"
            nextLevel == null -> "恭喜你完成全部关卡！也可以重温已通关的内容。"
            else -> "已达到 80% 正确率，下一关已解锁。"
        }
        Text(body, color = ChallengeColors.ink.copy(alpha = 0.7f), fontSize = 16.sp, textAlign = TextAlign.Center)
        // The next-level button appears only when the attempt passed and a level exists. Inside
        // the lambda, nextLevel is smart-cast to non-null.
        if (attempt.hasPassed && nextLevel != null) {
            ChallengeAction("挑战下一关", onClick = { onNext(nextLevel) }, modifier = Modifier.fillMaxWidth())
        }
        // Retry takes the primary style only after a failure, so the emphasised action is retry on
        // failure and next level on success.
        ChallengeAction("重新挑战", onClick = onRetry, primary = !attempt.hasPassed, modifier = Modifier.fillMaxWidth())
        // Returning to the level list is always shown, and always in the non-primary style.
        ChallengeAction("返回关卡列表", onClick = onMap, primary = false, modifier = Modifier.fillMaxWidth())
    }
}
