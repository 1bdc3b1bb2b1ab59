/*
 * Shows the update dialogs that follow the state flow UpdateChecker.prompt. Each non-null
 * UpdatePrompt variant gets its own AlertDialog, and null shows nothing. The composable keeps no
 * state of its own, so UpdateChecker alone decides when a dialog appears. Every way of closing a
 * dialog goes through UpdateChecker.dismissPrompt, so a dialog stays on screen until the flow
 * emits a different value.
 */
package com.learn.teochew.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import com.learn.teochew.core.update.UpdateChecker
import com.learn.teochew.core.update.UpdatePrompt

/**
 * App 自更新提示宿主，[UpdateChecker.prompt] 非空时弹出。
 *
 * - forceUpdate 为 true：不可取消（按返回/点外部都不关），只提供"立即更新"。
 * - 否则可选"稍后再说"，关闭后 prompt 清空。
 * - 点"立即更新"用系统 ACTION_VIEW 打开下载地址（没有地址则提示去应用商店），非强更时 dismiss 提示。
 */
@Composable
fun AppUpdateDialogHost() {
    val context = LocalContext.current
    // collectAsState recomposes on every emission, so a new prompt replaces the current dialog.
    val prompt by UpdateChecker.prompt.collectAsState()
    // Binding the value to p lets each branch smart-cast it, which cannot be done on the delegated
    // property prompt.
    when (val p = prompt) {
        is UpdatePrompt.Available -> {
            val info = p.info
            AlertDialog(
                onDismissRequest = {
                    // 强制更新不让关闭：返回键/点外部都忽略，必须点"立即更新"
                    if (!info.forceUpdate) UpdateChecker.dismissPrompt()
                },
                confirmButton = {
                    TextButton(onClick = {
                        if (info.downloadUrl.isNotBlank()) {
                            // runCatching swallows any exception from startActivity, for example
                            // when no app can open the URL. A bad link then does nothing instead
                            // of crashing, and a non-forced prompt is still dismissed right after.
                            runCatching {
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl))
                                )
                            }
                        } else {
                            ToastManager.showToast("请前往应用商店更新")
                        }
                        if (!info.forceUpdate) UpdateChecker.dismissPrompt()
                    }) { Text("立即更新") }
                },
                dismissButton = if (!info.forceUpdate) ({
                    TextButton(onClick = { UpdateChecker.dismissPrompt() }) { Text("稍后再说") }
                }) else null,
                title = { Text("发现新版本") },
                text = {
                    val body = buildString {
                        // If latestVersion is null, this line is only the label followed by a
                        // space.
                        append("发现新版本 ${info.latestVersion ?: ""}")
                        append("\n\n")
                        // A blank updateContent, including whitespace only, is replaced by a fixed
                        // default message.
                        append(info.updateContent.ifBlank { "修复了一些问题，提升了用户体验" })
                    }
                    Text(body)
                },
                properties = DialogProperties(
                    // forceUpdate 时返回键也不关
                    dismissOnBackPress = !info.forceUpdate,
                    dismissOnClickOutside = !info.forceUpdate
                )
            )
        }
        /**
         * 已是最新版本：明确给个"已是最新版本 vX.Y.Z"确认。
         * 仅一个按钮关闭，不强更、不跳转。
         */
        is UpdatePrompt.Latest -> {
            // Every close path here, button or dismiss request, only clears the prompt.
            AlertDialog(
                onDismissRequest = { UpdateChecker.dismissPrompt() },
                confirmButton = {
                    TextButton(onClick = { UpdateChecker.dismissPrompt() }) { Text("好") }
                },
                title = { Text("当前已是最新版本") },
                text = { Text("当前已是最新版本 ${p.version}") }
            )
        }
        /**
         * 检查更新失败时给出明确反馈，显示错误信息。
         */
        is UpdatePrompt.Error -> {
            AlertDialog(
                onDismissRequest = { UpdateChecker.dismissPrompt() },
                confirmButton = {
                    TextButton(onClick = { UpdateChecker.dismissPrompt() }) { Text("知道了") }
                },
                title = { Text("检查失败") },
                text = { Text(p.message) }
            )
        }
        // With no prompt, nothing is composed, so any earlier dialog disappears.
        null -> Unit
    }
}
