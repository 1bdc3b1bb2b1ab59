/*
 * Compose screen that resets an account password using a code sent to the user's email. Form
 * fields and the resend cooldown live in saveable state. Requesting a code calls
 * AccountApi.sendVerificationCode and, on success, starts a 60-second countdown that a
 * LaunchedEffect ticks down. Submitting validates the form locally, calls
 * AccountApi.resetPassword, and on success logs out and navigates to login. Both requests run in
 * the composition's coroutine scope, each guarded by an in-flight flag, and failures from either
 * call appear as toasts via toUserMessage.
 */
package com.learn.teochew.feature.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.learn.teochew.core.data.UserManager
import com.learn.teochew.core.network.AccountApi
import com.learn.teochew.core.network.toUserMessage
import com.learn.teochew.navigation.Routes
import com.learn.teochew.ui.components.DetailTopBar
import com.learn.teochew.ui.components.ToastManager
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.settingsBackgroundBrush
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ResetPasswordScreen(
    navController: NavHostController,
    initialEmail: String = ""
) {
    val scope = rememberCoroutineScope()
    // initialEmail only seeds the first composition; after that the saved value wins, including
    // across configuration changes.
    var email by rememberSaveable { mutableStateOf(initialEmail) }
    var newPassword by rememberSaveable { mutableStateOf("") }
    var confirmPassword by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    // Plain remember, not saveable, so this flag starts false again after recreation. The scope
    // from rememberCoroutineScope is cancelled when the screen leaves composition, which also ends
    // any request it launched.
    var isSubmitting by remember { mutableStateOf(false) }
    // Saveable so a rotation mid-cooldown restores the count, and the keyed effect below resumes
    // ticking from it.
    var remainingSeconds by rememberSaveable { mutableStateOf(0) }
    var isSendingCode by remember { mutableStateOf(false) }

    // Counts the resend cooldown down by one each second
    LaunchedEffect(remainingSeconds) {
        // Each decrement changes the effect key, so Compose cancels and relaunches the effect;
        // that relaunch is the loop. Starting at 60 it runs 60 times and stops at 0, where this
        // check does nothing.
        if (remainingSeconds > 0) {
            delay(1000)
            remainingSeconds--
        }
    }

    fun handleSendCode() {
        // Ignores taps while a send is in flight or the cooldown is still above zero, so only one
        // code request runs at a time.
        if (isSendingCode || remainingSeconds > 0) return
        val trimmedEmail = email.trim()
        // The empty check runs before the format check so a blank field gets its own message.
        if (trimmedEmail.isEmpty()) {
            ToastManager.showToast("请输入邮箱")
            return
        }
        if (!EMAIL_REGEX.matches(trimmedEmail)) {
            ToastManager.showToast("邮箱格式不正确")
            return
        }
        isSendingCode = true
        scope.launch {
            runCatching { AccountApi.sendVerificationCode(trimmedEmail, "resetPassword") }
                .onSuccess {
                    ToastManager.showToast("验证码已发送，请查收邮件")
                    // The cooldown is only set on success, so a failed send can be retried at
                    // once.
                    remainingSeconds = 60
                }
                .onFailure { ToastManager.showToast(it.toUserMessage()) }
            // Runs after either branch, so the send button re-enables whether the call succeeded
            // or failed.
            isSendingCode = false
        }
    }

    fun handleSubmit() {
        if (isSubmitting) return
        val trimmedEmail = email.trim()
        val trimmedCode = code.trim()
        // Checks run in order (email present, email format, code present, password length,
        // passwords match); the first failure shows a toast and returns before any network call.
        if (trimmedEmail.isEmpty()) {
            ToastManager.showToast("请输入邮箱")
            return
        }
        if (!EMAIL_REGEX.matches(trimmedEmail)) {
            ToastManager.showToast("邮箱格式不正确")
            return
        }
        if (trimmedCode.isEmpty()) {
            ToastManager.showToast("请输入邮箱验证码")
            return
        }
        // The password is not trimmed, so spaces count toward the minimum: a five-character
        // password is rejected and a six-character one passes.
        if (newPassword.length < 6) {
            ToastManager.showToast("密码长度不能少于6位")
            return
        }
        if (newPassword != confirmPassword) {
            ToastManager.showToast("两次输入的密码不一致")
            return
        }
        isSubmitting = true
        scope.launch {
            runCatching { AccountApi.resetPassword(trimmedEmail, newPassword, trimmedCode) }
                .onSuccess {
                    ToastManager.showToast("密码重置成功，请使用新密码登录")
                    // Clears the current session before moving to login, so the user must sign in
                    // with the new password.
                    UserManager.logout()
                    navController.navigate(Routes.login()) {
                        // Clears everything above main, including this screen, so Back from login
                        // does not return here. The single-top flag stops login being stacked twice.
                        popUpTo(Routes.MAIN) { inclusive = false }
                        launchSingleTop = true
                    }
                }
                .onFailure { ToastManager.showToast(it.toUserMessage()) }
            // Clears the flag on both outcomes so the submit button stops loading after success or
            // failure.
            isSubmitting = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(settingsBackgroundBrush())
    ) {
        DetailTopBar(
            title = "重置密码",
            onBack = {
                navController.popBackStack()
            }
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 24.dp)
        ) {
            Spacer(modifier = Modifier.height(28.dp))

            Text(
                text = "设置新密码后，请使用新密码重新登录",
                color = AdaptiveColors.textSecondary,
                fontSize = 14.sp
            )

            Spacer(modifier = Modifier.height(24.dp))

            AccountFieldLabel(label = "邮箱")
            AccountTextField(
                value = email,
                onValueChange = { email = it },
                placeholder = "请输入您的邮箱地址",
                icon = Icons.Filled.Email,
                keyboardType = KeyboardType.Email
            )

            Spacer(modifier = Modifier.height(16.dp))

            AccountFieldLabel(label = "邮箱验证码")
            VerificationCodeField(
                value = code,
                onValueChange = {
                    code = it.filter { char -> char.isDigit() }.take(6)
                },
                remainingSeconds = remainingSeconds,
                isSending = isSendingCode,
                onSendClick = {
                    handleSendCode()
                }
            )

            Spacer(modifier = Modifier.height(16.dp))

            AccountFieldLabel(label = "新密码")
            AccountPasswordField(
                value = newPassword,
                onValueChange = { newPassword = it },
                placeholder = "请输入新密码（不少于6位）"
            )

            Spacer(modifier = Modifier.height(16.dp))

            AccountFieldLabel(label = "确认新密码")
            AccountPasswordField(
                value = confirmPassword,
                onValueChange = { confirmPassword = it },
                placeholder = "请再次输入新密码"
            )

            Spacer(modifier = Modifier.height(32.dp))

            // isLoading is tied to isSubmitting, so the button shows progress for as long as
            // handleSubmit's request runs.
            GradientActionButton(
                text = "确认重置",
                isLoading = isSubmitting,
                onClick = {
                    handleSubmit()
                }
            )
        }
    }
}
