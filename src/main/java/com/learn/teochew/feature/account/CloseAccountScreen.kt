/*
 * Renders the account-closure screen: a risk banner, a numbered process card, a verification card
 * for picking email or phone and entering a code, and a confirm button. All mutable state lives in
 * CloseAccountScreen and is handed as MutableState objects to the top-level handlers
 * handleSendCode and handleCloseAccount. Those handlers launch AccountApi calls on the
 * composition's coroutine scope and write countdowns, expiry minutes and busy flags back into that
 * state. Closing follows a fixed order: a channel must be available, a six-digit code must be
 * entered, and then the confirm dialog starts the request. Success and an HTTP 409 both log out
 * and pop back to the "main" destination, while a 401 or a blank token logs out and routes to
 * login through expireSession.
 */
package com.learn.teochew.feature.account

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.learn.teochew.core.data.UserManager
import com.learn.teochew.core.network.AccountApi
import com.learn.teochew.core.network.ApiException
import com.learn.teochew.core.network.UserInfo
import com.learn.teochew.core.network.toUserMessage
import com.learn.teochew.navigation.Routes
import com.learn.teochew.ui.components.DetailTopBar
import com.learn.teochew.ui.components.ToastManager
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.AppColors
import com.learn.teochew.ui.theme.LocalAppDarkTheme
import com.learn.teochew.ui.theme.settingsBackgroundBrush
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Banner backgrounds come in a light and a dark variant, picked by WarningBanner from the isDark
 * flag.
 */
private val WarningBannerBgLight = Color(0xFFFFF1E6)
private val WarningBannerBgDark = Color(0xFF4A2E1F)
private val WarningTitle = Color(0xFFC45C26)
private val CloseAccountButton = Color(0xFFE57373)
private val StepBadgeBg = Color(0xFFDCE6FF)

/**
 * Ends the session because credentials are missing or rejected: logs the user out, shows the
 * message, and then opens the login route.
 */
private fun expireSession(
    navController: NavHostController,
    message: String = "登录状态已过期，请重新登录"
) {
    UserManager.logout()
    ToastManager.showToast(message)
    // Popping to "main" with inclusive = false keeps "main" under the login destination.
    // launchSingleTop keeps repeated auth failures from stacking several login entries.
    navController.navigate(Routes.login()) {
        popUpTo("main") { inclusive = false }
        launchSingleTop = true
    }
}

/**
 * Shared exit after a completed closure: clears the local user, confirms with a toast and unwinds
 * the back stack to "main" without opening login.
 */
private fun finishClosed(navController: NavHostController) {
    UserManager.logout()
    ToastManager.showToast("账号已注销")
    navController.popBackStack("main", inclusive = false)
}

/**
 * Returns true only when the failure is an ApiException with code 401, after expiring the session.
 * The server's message is used unless it is blank. Callers show their own toast only when this
 * returns false.
 */
private fun handleAuthError(
    navController: NavHostController,
    throwable: Throwable
): Boolean {
    if (throwable is ApiException && throwable.code == 401) {
        expireSession(navController, throwable.message.ifBlank { "登录状态已过期，请重新登录" })
        return true
    }
    return false
}

// ── 注销账号页面 ──────────────────────────────────────────────────────────────
@Composable
fun CloseAccountScreen(navController: NavHostController) {
    // userInfo is a collected flow, so logging out elsewhere recomposes this screen with null
    // email, phone and token.
    val userInfo by UserManager.userInfo.collectAsState()
    val isDark = LocalAppDarkTheme.current
    val email = userInfo?.email
    val phone = userInfo?.phone
    val scope = rememberCoroutineScope()

    // Recomputed only when email or phone changes, so the channel chips follow edits to the bound
    // contacts.
    val availableChannels = remember(email, phone) {
        availableCloseAccountChannels(email, phone)
    }
    // The choice is saved as the channel's apiValue string, which survives recreation. It starts
    // as an empty string when no default channel exists.
    val selectedChannelValue = rememberSaveable {
        mutableStateOf(defaultCloseAccountChannel(email, phone)?.apiValue ?: "")
    }
    // A saved value that is no longer offered, or the empty string, falls back to the first
    // available channel. It becomes null only when neither email nor phone is usable.
    val selectedChannel = availableChannels.firstOrNull { it.apiValue == selectedChannelValue.value }
        ?: availableChannels.firstOrNull()
    val verificationCode = rememberSaveable { mutableStateOf("") }
    // Email and phone keep separate countdowns, so switching channels neither resets nor reuses
    // the other channel's send cooldown.
    val emailCodeCountdown = rememberSaveable { mutableStateOf(0) }
    val phoneCodeCountdown = rememberSaveable { mutableStateOf(0) }
    val emailCodeExpireMinutes = rememberSaveable { mutableStateOf(defaultCodeExpireMinutes(CloseAccountChannel.EMAIL)) }
    val phoneCodeExpireMinutes = rememberSaveable { mutableStateOf(defaultCodeExpireMinutes(CloseAccountChannel.PHONE)) }
    // These busy and dialog flags use plain remember, so they start false again after the screen
    // is recreated.
    val isSendingCode = remember { mutableStateOf(false) }
    val isSubmitting = remember { mutableStateOf(false) }
    val showConfirmDialog = remember { mutableStateOf(false) }

    // Only the selected channel's countdown and expiry reach the card. The null branches are
    // placeholders, because the card is not shown when no channel exists.
    val countdown = when (selectedChannel) {
        CloseAccountChannel.EMAIL -> emailCodeCountdown.value
        CloseAccountChannel.PHONE -> phoneCodeCountdown.value
        null -> 0
    }
    val expireMinutes = when (selectedChannel) {
        CloseAccountChannel.EMAIL -> emailCodeExpireMinutes.value
        CloseAccountChannel.PHONE -> phoneCodeExpireMinutes.value
        null -> 10
    }

    // Keyed on the current value, so each decrement restarts the effect. Starting at 60, it ticks
    // 60 → 59 → … → 0 about once a second and then stops, because the body does nothing at 0.
    LaunchedEffect(emailCodeCountdown.value) {
        if (emailCodeCountdown.value > 0) {
            delay(1000)
            emailCodeCountdown.value -= 1
        }
    }
    // Same one-second tick as the email countdown, applied to the phone cooldown.
    LaunchedEffect(phoneCodeCountdown.value) {
        if (phoneCodeCountdown.value > 0) {
            delay(1000)
            phoneCodeCountdown.value -= 1
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(brush = settingsBackgroundBrush())
    ) {
        DetailTopBar(title = "注销账号", onBack = { navController.popBackStack() })

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp)
                .padding(top = 16.dp, bottom = 32.dp)
        ) {
            // ── 风险警告横幅 ──
            WarningBanner(isDark = isDark)

            Spacer(modifier = Modifier.height(16.dp))

            // ── 注销流程 ──
            ProcessCard()

            Spacer(modifier = Modifier.height(16.dp))

            // ── 身份验证 ──
            if (selectedChannel != null) {
                // The send button is routed through handleSendCode with the countdown snapshot of
                // this composition, so a running cooldown blocks another send.
                VerificationCard(
                    availableChannels = availableChannels,
                    selectedChannel = selectedChannel,
                    maskedTarget = maskCloseAccountTarget(selectedChannel, email, phone),
                    expireMinutes = expireMinutes,
                    verificationCode = verificationCode.value,
                    onVerificationCodeChange = {
                        verificationCode.value = it.filter { ch -> ch.isDigit() }.take(6)
                    },
                    countdown = countdown,
                    sending = isSendingCode.value,
                    onSelectChannel = { channel ->
                        selectedChannelValue.value = channel.apiValue
                        verificationCode.value = ""
                    },
                    onSendClick = {
                        handleSendCode(
                            selectedChannel = selectedChannel,
                            countdown = countdown,
                            scope = scope,
                            userInfo = userInfo,
                            navController = navController,
                            isSendingCode = isSendingCode,
                            emailCodeExpireMinutes = emailCodeExpireMinutes,
                            emailCodeCountdown = emailCodeCountdown,
                            phoneCodeExpireMinutes = phoneCodeExpireMinutes,
                            phoneCodeCountdown = phoneCodeCountdown
                        )
                    }
                )
            } else {
                // With no email or phone bound, only the explanation card is shown. isCodeComplete
                // below stays false, so the confirm button cannot be pressed.
                UnableToCloseCard()
            }

            Spacer(modifier = Modifier.height(28.dp))

            // ── 确认注销按钮 ──
            val isCodeComplete = selectedChannel != null && isValidCloseAccountCode(verificationCode.value)
            // Submission needs a channel, a code accepted by isValidCloseAccountCode and no
            // request already in flight.
            val canSubmit = isCodeComplete && !isSubmitting.value
            // While a request runs, the button keeps its full colour even though it is disabled,
            // and the label switches to the in-progress text. It is dimmed to 0.4 alpha only when
            // the code is incomplete.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .clip(RoundedCornerShape(26.dp))
                    .background(
                        if (canSubmit || isSubmitting.value) CloseAccountButton
                        else CloseAccountButton.copy(alpha = 0.4f)
                    )
                    .clickable(enabled = canSubmit) {
                        // Pressing the button only opens the confirmation dialog. The close
                        // request starts from the dialog's confirm action.
                        showConfirmDialog.value = true
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = if (isSubmitting.value) "注销中..." else "确认注销账号",
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            Text(
                text = "暂不注销，返回",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { navController.popBackStack() }
                    .padding(vertical = 8.dp),
                color = AdaptiveColors.textSecondary,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        }
    }

    // The dialog reads selectedChannel and userInfo from the current composition. On confirm it
    // hides itself first and then hands off to handleCloseAccount.
    if (showConfirmDialog.value) {
        AlertDialog(
            onDismissRequest = { showConfirmDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showConfirmDialog.value = false
                    handleCloseAccount(
                        selectedChannel = selectedChannel,
                        scope = scope,
                        userInfo = userInfo,
                        navController = navController,
                        verificationCode = verificationCode,
                        isSubmitting = isSubmitting
                    )
                }) {
                    Text("确认注销")
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirmDialog.value = false }) {
                    Text("取消")
                }
            },
            title = { Text("确认注销账号") },
            text = { Text("注销后账号数据将被永久删除且无法恢复，确定继续吗？") }
        )
    }
}

/**
 * Sends a closure code on the selected channel. A blank token expires the session at once. The
 * call is skipped while a send is running or the cooldown is above zero.
 */
private fun handleSendCode(
    selectedChannel: CloseAccountChannel?,
    countdown: Int,
    scope: CoroutineScope,
    userInfo: UserInfo?,
    navController: NavHostController,
    isSendingCode: MutableState<Boolean>,
    emailCodeExpireMinutes: MutableState<Int>,
    emailCodeCountdown: MutableState<Int>,
    phoneCodeExpireMinutes: MutableState<Int>,
    phoneCodeCountdown: MutableState<Int>
) {
    if (selectedChannel == null) return
    val token = userInfo?.token.orEmpty()
    if (token.isBlank()) {
        expireSession(navController)
        return
    }
        if (isSendingCode.value || countdown > 0) return

        // The busy flag is set before launching, so a second tap during the same frame is already
        // rejected by the guard above.
        isSendingCode.value = true
        scope.launch {
            // The when block returns the success toast text. runCatching turns API failures into
            // the onFailure branch instead of letting them reach the scope.
            runCatching {
                when (selectedChannel) {
                    CloseAccountChannel.EMAIL -> {
                        val response = AccountApi.sendCloseAccountEmailCode(
                            token = token,
                            email = userInfo?.email.takeIf { !it.isNullOrBlank() }
                        )
                        // A non-positive expireTime from the server falls back to the channel
                        // default, so the hint never shows zero or negative minutes.
                        emailCodeExpireMinutes.value = response.expireTime.takeIf { it > 0 }
                            ?: defaultCodeExpireMinutes(CloseAccountChannel.EMAIL)
                        // The email cooldown is a fixed 60 seconds, whatever the response
                        // contains.
                        emailCodeCountdown.value = 60
                        "验证码已发送，请查收邮件"
                    }
                    CloseAccountChannel.PHONE -> {
                        val response = AccountApi.sendCloseAccountSmsCode(
                            token = token,
                            phone = userInfo?.phone.takeIf { !it.isNullOrBlank() }
                        )
                        phoneCodeExpireMinutes.value = response.expireTime.takeIf { it > 0 }
                            ?: defaultCodeExpireMinutes(CloseAccountChannel.PHONE)
                        // The phone cooldown follows the server's retryAfter, clamped to 1..300
                        // seconds. For example, 0 becomes 1 and 900 becomes 300.
                        phoneCodeCountdown.value = response.retryAfter.coerceIn(1, 300)
                        "验证码已发送"
                    }
                }
            }.onSuccess { successMessage ->
                ToastManager.showToast(successMessage)
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                if (!handleAuthError(navController, throwable)) {
                    val message = throwable.toUserMessage()
                    ToastManager.showToast(message)
                    // When the error text carries a wait time that parseRetryAfterSeconds can
                    // read, the selected channel's cooldown starts from it. This keeps the button
                    // locked as long as the server asks.
                    parseRetryAfterSeconds(message)?.let { retryAfter ->
                        when (selectedChannel) {
                            CloseAccountChannel.EMAIL -> emailCodeCountdown.value = retryAfter
                            CloseAccountChannel.PHONE -> phoneCodeCountdown.value = retryAfter
                        }
                    }
                }
            }
            // Cleared after either outcome, so the send button becomes usable again, subject to
            // the countdown.
            isSendingCode.value = false
        }
    }

    /**
     * Submits the closure with the trimmed code. A blank token expires the session, an invalid
     * code only shows a toast, and a request already in flight makes this return without doing
     * anything.
     */
    private fun handleCloseAccount(
        selectedChannel: CloseAccountChannel?,
        scope: CoroutineScope,
        userInfo: UserInfo?,
        navController: NavHostController,
        verificationCode: MutableState<String>,
        isSubmitting: MutableState<Boolean>
    ) {
        if (selectedChannel == null) return
        val token = userInfo?.token.orEmpty()
        if (token.isBlank()) {
            expireSession(navController)
            return
        }
        // Trimming happens before validation, so surrounding spaces alone do not reject the code.
        val normalizedCode = verificationCode.value.trim()
        if (!isValidCloseAccountCode(normalizedCode)) {
            ToastManager.showToast("请输入6位验证码")
            return
        }
        if (isSubmitting.value) return

        // The flag is set before launching, so the confirm button shows the in-progress state and
        // stays disabled until the request settles.
        isSubmitting.value = true
        scope.launch {
            runCatching {
                AccountApi.closeAccount(
                    token = token,
                    channel = selectedChannel.apiValue,
                    verificationCode = normalizedCode
                )
            }.onSuccess {
                finishClosed(navController)
            }.onFailure { throwable ->
                when {
                    // Leaving the screen cancels the request; that is no failure to show.
                    throwable is CancellationException -> throw throwable
                    // A 409 ends the flow exactly like success: the user is logged out and
                    // returned to "main".
                    throwable is ApiException && throwable.code == 409 -> {
                        finishClosed(navController)
                    }
                    // Used as a condition for its side effect. A 401 is handled inside
                    // handleAuthError, and every other error falls through to a toast.
                    handleAuthError(navController, throwable) -> Unit
                    else -> ToastManager.showToast(throwable.toUserMessage())
                }
            }
            // Reset after failure so the user can retry. After success the screen has usually been
            // popped already.
            isSubmitting.value = false
        }
    }

    // ── 警告横幅 ─────────────────────────────────────────────────────────────────
    @Composable
    private fun WarningBanner(isDark: Boolean) {

    // Warning icon and text sit in a row aligned to the top, so the icon stays beside the title
    // when the body wraps to several lines.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (isDark) WarningBannerBgDark else WarningBannerBgLight)
            .padding(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(Color(0xFFE53935)),
            contentAlignment = Alignment.Center
        ) {
            Text("!", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // The title uses a lighter orange on the dark background and the WarningTitle colour
            // on the light one.
            Text(
                text = "注销后数据将无法恢复",
                color = if (isDark) Color(0xFFFFB38A) else WarningTitle,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "账号注销成功后，您的个人信息、学习记录及会员权益等将被永久删除，且无法找回，请谨慎操作。",
                color = AdaptiveColors.textSecondary,
                fontSize = 13.sp,
                lineHeight = 20.sp
            )
        }
    }
}

// ── 注销流程卡片 ──────────────────────────────────────────────────────────────
@Composable
private fun ProcessCard() {
    // The step texts come from closeAccountProcessSteps, and their count sets how many numbered
    // rows are drawn.
    val steps = closeAccountProcessSteps()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(AdaptiveColors.cardBackground)
            .border(
                width = 1.dp,
                color = AdaptiveColors.textSecondary.copy(alpha = 0.12f),
                shape = RoundedCornerShape(16.dp)
            )
            .padding(16.dp)
    ) {
        Text(
            text = "注销流程",
            color = AdaptiveColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(14.dp))
        // Badges are numbered from 1 (index + 1). Spacing is inserted only between rows, not above
        // the first.
        steps.forEachIndexed { index, step ->
            if (index > 0) Spacer(modifier = Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.Top) {
                // Fixed-size circular badge. The number is centred and tinted with the primary
                // colour on StepBadgeBg.
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(StepBadgeBg),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = (index + 1).toString(),
                        color = AppColors.primary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Spacer(modifier = Modifier.width(10.dp))
                Text(
                    text = step,
                    modifier = Modifier.weight(1f),
                    color = AdaptiveColors.textSecondary,
                    fontSize = 13.sp,
                    lineHeight = 20.sp
                )
            }
        }
    }
}

// ── 身份验证卡片（验证码）────────────────────────────────────────────────────
@Composable
private fun VerificationCard(
    availableChannels: List<CloseAccountChannel>,
    selectedChannel: CloseAccountChannel,
    maskedTarget: String,
    expireMinutes: Int,
    verificationCode: String,
    onVerificationCodeChange: (String) -> Unit,
    countdown: Int,
    sending: Boolean,
    onSelectChannel: (CloseAccountChannel) -> Unit,
    onSendClick: () -> Unit
) {
    // Same card frame as ProcessCard: rounded corners, card background and a faint border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(AdaptiveColors.cardBackground)
            .border(
                width = 1.dp,
                color = AdaptiveColors.textSecondary.copy(alpha = 0.12f),
                shape = RoundedCornerShape(16.dp)
            )
            .padding(16.dp)
    ) {
        Text(
            text = "身份验证",
            color = AdaptiveColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        // Channel chips appear only when there is a real choice. With a single channel, only its
        // masked target is shown.
        if (availableChannels.size > 1) {
            Spacer(modifier = Modifier.height(12.dp))
            Row {
                availableChannels.forEachIndexed { index, channel ->
                    if (index > 0) Spacer(modifier = Modifier.width(8.dp))
                    val isSelected = channel == selectedChannel
                    // Any channel other than PHONE is labelled as email, which covers the two
                    // values this screen handles.
                    val label = if (channel == CloseAccountChannel.PHONE) "手机号" else "邮箱"
                    // The selected chip gets a tinted primary background and semibold primary
                    // text. Tapping any chip reports it through onSelectChannel.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(
                                if (isSelected) AppColors.primary.copy(alpha = 0.12f)
                                else AdaptiveColors.textSecondary.copy(alpha = 0.08f)
                            )
                            .clickable { onSelectChannel(channel) }
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = label,
                            fontSize = 13.sp,
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                            color = if (isSelected) AppColors.primary else AdaptiveColors.textSecondary
                        )
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = "验证码将发送至 $maskedTarget",
            color = AdaptiveColors.textSecondary,
            fontSize = 13.sp
        )
        Spacer(modifier = Modifier.height(14.dp))
        AccountFieldLabel("验证码")
        // Code input, cooldown and sending state are delegated to VerificationCodeField. The
        // filtering to six digits happens in the caller's onValueChange.
        VerificationCodeField(
            value = verificationCode,
            onValueChange = onVerificationCodeChange,
            countdown = countdown,
            sending = sending,
            onSendClick = onSendClick,
            placeholder = "6 位数字验证码",
            leadingIcon = Icons.Filled.Lock,
            isRequired = true
        )
        Spacer(modifier = Modifier.height(10.dp))
        // expireMinutes is the channel default until a send response supplies a positive value.
        Text(
            text = "验证码有效期为 $expireMinutes 分钟，请勿泄露给他人",
            color = AdaptiveColors.textSecondary.copy(alpha = 0.85f),
            fontSize = 12.sp
        )
    }
}

@Composable
private fun UnableToCloseCard() {
    // Shown instead of the verification card when no channel is available. It offers no input, so
    // the flow stops here.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(AdaptiveColors.cardBackground)
            .padding(16.dp)
    ) {
        Text(
            text = "身份验证",
            color = AdaptiveColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = "当前账号未绑定邮箱或手机号，无法注销。请联系客服处理。",
            color = AdaptiveColors.textSecondary,
            fontSize = 13.sp,
            lineHeight = 20.sp
        )
    }
}
