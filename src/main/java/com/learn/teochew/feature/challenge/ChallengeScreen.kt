/*
 * Draws the whole challenge feature as one full-screen composable, driven by the `state` and
 * `playingId` flows of ChallengeViewModel. Which view appears depends on the state: a level being
 * prepared shows the departure view, an active attempt shows the quiz, and otherwise the map
 * shows, with loading and failure variants. The screen also tells the model whether the lifecycle
 * is resumed. It decides on each back press whether to leave or to ask to close, and it lays an
 * exit-confirmation dialog over whichever view is showing.
 */
package com.learn.teochew.feature.challenge

import android.animation.ValueAnimator
import android.content.Context
import android.view.accessibility.AccessibilityManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun ChallengeScreen(onBack: () -> Unit) {
    val model: ChallengeViewModel = viewModel()
    val state by model.state.collectAsState()
    val playingId by model.playingId.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current

    // Reduced motion is true when animators are disabled system-wide or touch exploration is on.
    // It is read again on every start, so a settings change between levels takes effect. Both the
    // map and the quiz's next-level button go through this lambda.
    val start: (ChallengeLevel) -> Unit = { level ->
        val accessibility = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        val reducedMotion = !ValueAnimator.areAnimatorsEnabled() || accessibility.isTouchExplorationEnabled
        model.start(level, reducedMotion)
    }

    // Keyed on the model and the owner, so a new lifecycle owner removes the old observer and
    // registers a new one.
    DisposableEffect(model, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, _ ->
            model.setActive(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Reports the current state right away, so the model has a value without waiting for the
        // next lifecycle event.
        model.setActive(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Marks the model inactive whenever the screen leaves composition or the keys change.
            model.setActive(false)
        }
    }

    BackHandler {
        // Leaves only when no level is being prepared or played; otherwise the press goes to
        // requestClose, the same handler as the quiz's close button.
        if (state.attempt == null && state.preparingLevel == null) onBack() else model.requestClose()
    }

    Box(Modifier.fillMaxSize().background(ChallengeColors.surface)) {
        // The checks run in order, so if a level is being prepared and an attempt also exists, the
        // departure view wins.
        when {
            state.preparingLevel != null -> {
                ChallengeDeparture(state.preparingLevel!!, model::showMap)
            }
            state.attempt != null -> {
                ChallengeQuiz(
                    state = state,
                    playingId = playingId,
                    onClose = model::requestClose,
                    onSelect = model::selectAnswer,
                    onToggleAudio = model::toggleQuestionAudio,
                    onNextQuestion = model::advanceWrongAnswer,
                    onRetry = model::retry,
                    onMap = model::showMap,
                    onNextLevel = start,
                )
            }
            else -> {
                ChallengeBackground()
                Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
                    ChallengeHeader("潮语闯关", onBack)
                    when {
                        // Loading is checked before loadFailed, so the spinner shows while both
                        // are set. weight(1f) makes each variant fill the space below the header.
                        state.loading -> Box(Modifier.weight(1f).fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                        state.loadFailed -> Column(
                            Modifier.weight(1f).fillMaxSize().padding(24.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text("题目暂时无法加载，请重试。", color = ChallengeColors.ink)
                            ChallengeAction("重新加载", model::reload, Modifier.padding(top = 16.dp))
                        }
                        else -> ChallengeMap(state.levels, state.progress, start)
                    }
                }
            }
        }

        // Drawn after the `when` inside the Box, so the dialog sits over any view. Confirming
        // returns to the map, while dismissing or tapping outside keeps the attempt.
        if (state.exitConfirmation) {
            AlertDialog(
                onDismissRequest = model::dismissExit,
                confirmButton = { TextButton(model::showMap) { Text("结束") } },
                dismissButton = { TextButton(model::dismissExit) { Text("继续") } },
                title = { Text("结束本次潮语闯关？") },
                text = { Text("已经完成的关卡进度会保留。") }
            )
        }
    }
}
