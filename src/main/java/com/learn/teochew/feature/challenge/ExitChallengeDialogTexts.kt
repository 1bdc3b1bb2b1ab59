/*
 * Supplies the texts for the dialog that confirms leaving a challenge: a title, a message, and
 * exit and continue labels. Each is a composable lambda stored as a value, so it can be handed
 * straight to dialog slots.
 */
package com.learn.teochew.feature.challenge

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("FunctionName")
internal object ExitChallengeDialogTexts {
    internal val title: @Composable () -> Unit = {
        Text("退出本次答题？")
    }

    internal val message: @Composable () -> Unit = {
        Text("本次未完成的答题不会保存，已通关记录会保留。")
    }

    /**
     * The labels use RowScope receivers to match Material 3 button content slots. The title and
     * message have no receiver.
     */
    internal val exitLabel: @Composable RowScope.() -> Unit = {
        Text("退出答题")
    }

    internal val continueLabel: @Composable RowScope.() -> Unit = {
        Text("继续答题")
    }
}
