/*
 * Draws one challenge level as a full-screen quiz: a header with the level, correct count and
 * per-question progress bar, then either the current question with its answer options or the
 * finished-level results. All answer and audio events go out through the callbacks; the screen
 * only reads the state it is given. The keyed middle column is rebuilt whenever the level or
 * question index changes, and the bottom action button sits outside that key. AnswerOption calls
 * onSelect and plays haptic feedback only when the callback returns true, and it locks further
 * taps once an answer is recorded.
 */
package com.learn.teochew.feature.challenge

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min

import com.learn.teochew.ui.components.AssetImage
import com.learn.teochew.ui.theme.AppColors
import com.learn.teochew.ui.theme.LocalAppDarkTheme

@Composable
fun ChallengeQuiz(
    state: ChallengeUiState,
    playingId: String?,
    onClose: () -> Unit,
    onSelect: (String, Int) -> Boolean,
    onToggleAudio: () -> Unit,
    onNextQuestion: () -> Unit,
    onRetry: () -> Unit,
    onMap: () -> Unit,
    onNextLevel: (ChallengeLevel) -> Unit
) {
    // With no attempt in the state the whole screen is skipped and nothing is drawn, not even the
    // background.
    val attempt = state.attempt ?: return
    Column(
        Modifier
            .fillMaxSize()
            .background(ChallengeColors.surface)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // The header stays outside the key block, so it stays in place while the question area is
        // swapped.
        QuizHeader(attempt = attempt, onClose = onClose)
        // Keying on level id and question index throws away this subtree's remembered state,
        // including the scroll position, so each new question starts scrolled to the top.
        key(attempt.level.id, attempt.currentIndex) {
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (attempt.isFinished) {
                    val levels = state.levels
                    // The next level is the entry right after the current one in the levels list,
                    // and only if progress says it is unlocked. getOrNull gives null past the end,
                    // so the last level, or one whose successor is locked, passes null to
                    // ChallengeResult.
                    val levelIndex = levels.indexOfFirst { it.id == attempt.level.id }
                    val nextLevel = levels.getOrNull(levelIndex + 1)?.takeIf {
                        state.progress.isUnlocked(
                            it,
                            levels
                        )
                    }
                    ChallengeResult(
                        attempt = attempt,
                        nextLevel = nextLevel,
                        onRetry = onRetry,
                        onMap = onMap,
                        onNext = onNextLevel
                    )
                } else {
                    // A null current question draws an empty middle area rather than failing.
                    attempt.currentQuestion?.let { question ->
                        QuestionHero(
                            question = question,
                            playing = playingId != null,
                            audioError = state.audioError,
                            onToggleAudio = onToggleAudio
                        )
                        Column(
                            Modifier
                                .widthIn(max = 680.dp)
                                .fillMaxWidth()
                                .padding(horizontal = 20.dp, vertical = 24.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // The index of each option is passed instead of the text, because
                            // AnswerOption compares it to both the recorded answer and the correct
                            // index.
                            question.options.indices.forEach { index ->
                                AnswerOption(question, attempt.currentAnswerIndex, index, onSelect)
                            }
                        }
                    }
                }
            }
        }
        // The advance button is shown only when the current question has an answer and
        // answeredCorrectly is false. On the last question (currentIndex equal to
        // questions.lastIndex) the label becomes the results label instead of next question. It is
        // disabled while state.advancing is true, so repeated taps during an advance are ignored.
        if (attempt.isCurrentQuestionAnswered && !attempt.answeredCorrectly) {
            ChallengeAction(
                if (attempt.currentIndex == attempt.level.questions.lastIndex) "查看成绩" else "下一题",
                onNextQuestion,
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp)
                    .testTag("challenge.submit"),
                enabled = !state.advancing
            )
        }
    }
}

/**
 * Header made of a close button, the level number and title, a correct-answer counter, and a
 * segmented progress bar with a numeric position.
 */
@Composable
private fun QuizHeader(attempt: ChallengeAttempt, onClose: () -> Unit) {
    // The accent colour depends on the theme and is shared by the level label, the counter icon
    // and the answered progress segments.
    val accent = if (LocalAppDarkTheme.current) ChallengeColors.paleGold else Color(0xFF8C591F)
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(
                onClick = onClose,
                modifier = Modifier
                    .background(ChallengeColors.ink.copy(alpha = 0.06f), CircleShape)
                    .testTag("challenge.close")
            ) {
                // The close icon's spoken label changes once the attempt is finished, from
                // quitting the quiz to returning to the level list.
                Icon(
                    Icons.Filled.Close,
                    if (attempt.isFinished) "返回关卡列表" else "退出答题",
                    tint = ChallengeColors.ink
                )
            }
            Column(Modifier
                .weight(1f)
                .padding(horizontal = 12.dp)) {
                Text(
                    "第 ${attempt.level.id} 关",
                    color = accent,
                    fontSize = 13.sp
                )
                Text(
                    attempt.level.title,
                    color = ChallengeColors.ink,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // mergeDescendants plus one contentDescription make a screen reader read the counter
            // as a single phrase. The icon inside has a null description, so it adds nothing.
            Row(
                Modifier
                    .background(ChallengeColors.ink.copy(alpha = 0.06f), RoundedCornerShape(24.dp))
                    .padding(10.dp)
                    .semantics(mergeDescendants = true) {
                        contentDescription = "已答对 ${attempt.correctCount} 题"
                    },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Filled.CheckCircle,
                    null,
                    Modifier.size(18.dp),
                    tint = accent
                )
                Text(" ${attempt.correctCount}", color = ChallengeColors.ink, fontWeight = FontWeight.Bold)
            }
        }
        Row(
            Modifier.semantics(mergeDescendants = true) {
                // min clamps the shown position to the question count. For example, with 5
                // questions and currentIndex 5 the text reads 5/5 rather than 6/5. The visible
                // label below uses the same clamp.
                contentDescription = "第 ${min(
                    attempt.currentIndex + 1,
                    attempt.level.questions.size
                )} / ${attempt.level.questions.size} 题"
            },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // One equal-width segment is drawn per question. Answered questions (non-null
                // entry in answers) take the accent, the current unanswered one is darker ink, and
                // the rest are faint. An answered current question therefore shows the accent.
                attempt.level.questions.indices.forEach { index ->
                    val color = when {
                        attempt.answers[index] != null -> accent
                        index == attempt.currentIndex -> ChallengeColors.ink.copy(alpha = 0.65f)
                        else -> ChallengeColors.ink.copy(alpha = 0.15f)
                    }
                    Box(
                        Modifier
                            .weight(1f)
                            .height(6.dp)
                            .clip(CircleShape)
                            .background(color)
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Text(
                "${min(
                    attempt.currentIndex + 1,
                    attempt.level.questions.size
                )}/${attempt.level.questions.size}",
                color = ChallengeColors.ink,
                fontSize = 13.sp
            )
        }
    }
}

/**
 * Question prompt, optional picture and optional audio control, centred and capped at 680dp wide.
 */
@Composable
private fun QuestionHero(
    question: ChallengeQuestion,
    playing: Boolean,
    audioError: Boolean,
    onToggleAudio: () -> Unit
) {
    Column(
        Modifier
            .widthIn(max = 680.dp)
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The prompt is marked as a heading, so screen-reader users can jump straight to it.
        Text(
            question.prompt,
            modifier = Modifier.semantics { heading() },
            color = ChallengeColors.ink,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        question.imageName?.let {
            // The question's cue text is used as the image's accessibility description.
            AssetImage(
                it,
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 180.dp)
                    .clip(RoundedCornerShape(22.dp)),
                contentDescription = question.cue
            )
        }
        // The audio button and its error message appear only when the question has an audio
        // resource. playing reflects whether any id is playing, not which one.
        if (question.audioResource != null) {
            MoonAudioButton(playing, onToggleAudio)
            if (audioError) {
                // A polite live region makes the failure text announced when it appears, without
                // interrupting current speech.
                Text(
                    "音频播放失败，请点击重试。",
                    modifier = Modifier.semantics {
                        liveRegion = LiveRegionMode.Polite
                    },
                    color = ChallengeColors.ink,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Round audio button built from stacked layers: a faint outer ring, a gradient disc with an inner
 * ring and speaker icon, and a small badge in the bottom-right corner showing play or stop.
 */
@Composable
private fun MoonAudioButton(playing: Boolean, onClick: () -> Unit) {
    // The 154dp outer box takes the click and the semantics, so the inner decorative layers need
    // no descriptions. The label and description switch between stopping playback and playing the
    // question audio.
    Box(
        Modifier
            .size(154.dp)
            .testTag("challenge.playAudio")
            .clickable(
                onClickLabel = if (playing) "停止播放" else "播放题目音频",
                role = Role.Button,
                onClick = onClick
            )
            .semantics {
                contentDescription =
                    if (playing) "停止播放" else "播放题目音频，可反复播放"
            },
        contentAlignment = Alignment.Center
    ) {
        Box(
            Modifier
                .size(148.dp)
                .border(
                    1.dp,
                    ChallengeColors.gold.copy(alpha = 0.30f),
                    CircleShape
                )
        )
        Box(
            Modifier
                .size(126.dp)
                .shadow(6.dp, CircleShape)
                .background(
                    Brush.linearGradient(
                        listOf(
                            Color.White,
                            ChallengeColors.paleGold,
                            ChallengeColors.gold
                        )
                    ),
                    CircleShape
                )
                .border(2.dp, ChallengeColors.paleGold, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Box(
                Modifier
                    .size(108.dp)
                    .border(
                        1.dp,
                        Color(0xFFB08040).copy(alpha = 0.35f),
                        CircleShape
                    )
            )
            Icon(
                Icons.AutoMirrored.Filled.VolumeUp,
                null,
                Modifier.size(44.dp),
                tint = ChallengeColors.navy
            )
        }
        // The badge aligns to the bottom-end corner of the 154dp box, over the edge of the 126dp
        // disc. It is the only visual cue of the playing state.
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .padding(8.dp)
                .size(36.dp)
                .background(AppColors.primary, CircleShape)
                .border(2.dp, ChallengeColors.paleGold, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = if (playing) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = ChallengeColors.paleGold
            )
        }
    }
}

/**
 * One tappable answer row whose colours, icon and spoken state come from the recorded answer index
 * compared with this option's index and the correct index.
 */
@Composable
private fun AnswerOption(
    question: ChallengeQuestion,
    answer: Int?,
    index: Int,
    onSelect: (String, Int) -> Boolean
) {
    val view = LocalView.current
    // selected means this option is the recorded pick. reveal means an answer exists and this
    // option is the correct one. For example, with correctAnswerIndex 1 and a pick of 3, option 1
    // turns green with a check, option 3 turns red with a cross, and the others stay plain.
    val selected = answer == index
    val correct = index == question.correctAnswerIndex
    val reveal = answer != null && correct
    // reveal is checked first, so a correct pick still gets the success color.
    val accent = when {
        reveal -> ChallengeColors.success
        selected -> Color(0xFFE65656)
        else -> AppColors.primary
    }
    val dark = LocalAppDarkTheme.current
    // The dark and light gradients are the option's base fill. The accent tint is drawn over it
    // only for highlighted options.
    val surfaceBrush = if (dark) {
        listOf(Color(0xFF292940), Color(0xFF202033))
    } else {
        listOf(Color.White, ChallengeColors.cream)
    }
    val shape = RoundedCornerShape(24.dp)
    val optionSurface = Modifier
        .fillMaxWidth()
        .heightIn(min = 68.dp)
        .shadow(3.dp, shape)
        .background(Brush.verticalGradient(surfaceBrush), shape)
        .background(if (reveal || selected) accent.copy(alpha = 0.09f) else Color.Transparent, shape)
        .border(
            if (reveal || selected) 2.dp else 1.dp,
            accent.copy(alpha = if (reveal || selected) 1f else 0.18f),
            shape
        )
        .clip(shape)
        .testTag("challenge.option.$index")
    // enabled is tied to answer being null, so an option can be chosen once per question. After
    // any pick every option for that question stops responding until the state changes.
    Row(
        optionSurface
            .clickable(
                enabled = answer == null,
                role = Role.Button,
                onClick = {
                    if (onSelect(question.id, index)) {
                        // Short tap for a correct pick, long-press buzz for a wrong one
                        val haptic = when {
                            // correct is computed from this option's index, so the haptic reflects
                            // whether the tapped option is right. It runs only when onSelect
                            // returned true.
                            correct -> HapticFeedbackConstants.KEYBOARD_TAP
                            else -> HapticFeedbackConstants.LONG_PRESS
                        }
                        view.performHapticFeedback(haptic)
                    }
                }
            )
            .semantics(mergeDescendants = true) {
                // The spoken state is derived like the colours: the correct option after any
                // answer reads as correct, and a wrong pick reads as the wrong choice.
                stateDescription = when {
                    answer != null && correct -> "答对了，正确答案"
                    selected -> "再记住这道题，选择错误"
                    else -> ""
                }
            }
            .padding(horizontal = 17.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(34.dp)
                .background(
                    if (reveal || selected) accent
                    else AppColors.primary.copy(alpha = 0.08f),
                    CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // Options 0 to 25 are labelled A to Z ('A' + 2 gives "C"). From index 26 on, the label
            // falls back to a 1-based number, so index 26 shows "27".
            Text(
                if (index < 26) ('A' + index).toString() else (index + 1).toString(),
                color = if (reveal || selected) Color.White else AppColors.primary,
                fontWeight = FontWeight.Bold
            )
        }
        Text(
            question.options[index],
            Modifier.weight(1f).padding(horizontal = 13.dp),
            color = ChallengeColors.ink,
            fontSize = 17.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
        )
        // Highlighted rows show a check or cross chosen by correct. A wrong pick never has correct
        // true, so it always gets the cross. All other rows show an empty outlined circle.
        if (reveal || selected) {
            Icon(
                imageVector = if (correct) Icons.Filled.CheckCircle else Icons.Filled.Close,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = accent
            )
        } else {
            Box(
                Modifier
                    .size(19.dp)
                    .border(1.5.dp, AppColors.primary.copy(alpha = 0.20f), CircleShape)
            )
        }
    }
}
