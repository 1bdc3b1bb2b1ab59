/*
 * Runs the account screen in one of three modes kept in saveable state: e-mail and password login,
 * phone and SMS code login, and e-mail registration. Field edits only update local state. sendCode
 * and submit check that state through invalid, which toasts the first failing rule, and then call
 * AccountApi in a coroutine from the composition's scope. Two countdowns, one per code channel,
 * block resending until they reach zero; each is driven by a LaunchedEffect keyed on its own
 * value. A successful login or registration ends in finishLogin, which stores the user, refreshes
 * the subscription and then leaves the screen.
 */
package com.learn.teochew.feature.account

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.learn.teochew.core.data.SubscriptionManager
import com.learn.teochew.core.data.UserManager
import com.learn.teochew.core.network.AccountApi
import com.learn.teochew.core.network.UserInfo
import com.learn.teochew.core.network.toUserMessage
import com.learn.teochew.navigation.Routes
import com.learn.teochew.ui.components.DetailTopBar
import com.learn.teochew.ui.components.ToastManager
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.AppColors
import com.learn.teochew.ui.theme.settingsBackgroundBrush
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * REGISTER has no tab of its own. It is reached only through the link under the action button, and
 * that link leads back to EMAIL.
 */
private enum class LoginMode { EMAIL, PHONE, REGISTER }

/**
 * Matches the whole string against an 11-digit number starting with 1: "13812345678" passes, while
 * "1381234567" (10 digits) and "23812345678" fail. It is applied to the phone after
 * formatDisplayPhone.
 */
private val PHONE_REGEX = Regex("^1\\d{10}$")

/** Shows the first message whose condition holds; true when there was one. */
private fun invalid(vararg rules: Pair<Boolean, String>): Boolean {
    // Rules are checked in the order given, so earlier rules win. When an empty field also fails
    // the format rule after it, only the first message is shown. An empty rule list returns false.
    val message = rules.firstOrNull { it.first }?.second ?: return false
    ToastManager.showToast(message)
    return true
}

/**
 * E-mail + password login, phone + SMS code login and e-mail registration. After signing in it goes
 * back, or on to the subscription screen when continueToSubscription is set.
 */
@Composable
fun LoginScreen(navController: NavHostController, continueToSubscription: Boolean = false) {
    // Coroutines launched here are cancelled when LoginScreen leaves the composition, which also
    // cuts off any request still in flight.
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the mode, the field text, the agreement and both countdowns across
    // configuration changes and process recreation, so a countdown resumes from where it stopped.
    var mode by rememberSaveable { mutableStateOf(LoginMode.EMAIL) }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirmPassword by rememberSaveable { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var agreed by rememberSaveable { mutableStateOf(false) }
    var smsSeconds by rememberSaveable { mutableStateOf(0) }
    var emailSeconds by rememberSaveable { mutableStateOf(0) }
    // The two busy flags use plain remember, so they reset to false on recreation. While set, they
    // turn repeated taps into no-ops.
    var isSendingCode by remember { mutableStateOf(false) }
    var isSubmitting by remember { mutableStateOf(false) }

    // Each decrement changes the key and restarts the effect, so the value falls by one per second
    // until 0: a value of 60 takes about 60 seconds to clear. Setting a new value mid-count
    // cancels the pending delay and counts down from the new value.
    LaunchedEffect(smsSeconds) {
        if (smsSeconds > 0) {
            delay(1000)
            smsSeconds--
        }
    }
    // The e-mail code has its own countdown, so the SMS and e-mail limits run independently of
    // each other and of the current mode.
    LaunchedEffect(emailSeconds) {
        if (emailSeconds > 0) {
            delay(1000)
            emailSeconds--
        }
    }

    // The user is stored first, and the subscription refresh is awaited before any navigation
    // happens. Because this runs inside submit's coroutine, the submitting flag stays set until
    // navigation has been requested.
    suspend fun finishLogin(user: UserInfo, message: String) {
        UserManager.login(user)
        SubscriptionManager.refreshQuietly(user.userId)
        ToastManager.showToast(message)
        // From the subscription screen itself, login returns to it instead of stacking a second one.
        if (continueToSubscription && navController.previousBackStackEntry?.destination?.route != Routes.SUBSCRIPTION) {
            // popUpTo LOGIN inclusive removes the login entry before the subscription screen is
            // pushed, so Back from there skips login.
            navController.navigate(Routes.SUBSCRIPTION) {
                popUpTo(Routes.LOGIN) { inclusive = true }
            }
        } else {
            navController.popBackStack()
        }
    }

    // Sends the code to the e-mail in register mode and to the phone otherwise. Only the PHONE and
    // REGISTER layouts show a send button.
    fun sendCode() {
        if (isSendingCode) return
        val register = mode == LoginMode.REGISTER
        val target = if (register) email.trim() else formatDisplayPhone(phone)
        // A running countdown on the channel in use ends the call silently, before any validation.
        // Otherwise, a failing rule toasts its message and ends the call.
        if (register && (emailSeconds > 0 || invalid(target.isEmpty() to "请输入邮箱", !EMAIL_REGEX.matches(target) to "邮箱格式不正确"))) return
        if (!register && (smsSeconds > 0 || invalid(target.isEmpty() to "请输入手机号", !PHONE_REGEX.matches(target) to "手机号格式不正确"))) return
        // Set before launching, so a second tap during the request returns at the first check.
        isSendingCode = true
        scope.launch {
            runCatching {
                if (register) {
                    AccountApi.sendVerificationCode(target, "register")
                    // The e-mail countdown is a fixed 60 seconds. It starts only after the send
                    // call returns without throwing.
                    emailSeconds = 60
                    "验证码已发送，请查收邮件"
                } else {
                    // The phone countdown comes from the server's retryAfter, clamped to 1..300: 0
                    // becomes 1, 45 stays 45, and 600 becomes 300.
                    smsSeconds = AccountApi.sendPhoneVerificationCode(target).retryAfter.coerceIn(1, 300)
                    "验证码已发送"
                }
            }.onSuccess { ToastManager.showToast(it) }
                .onFailure { throwable ->
                    val message = throwable.toUserMessage()
                    ToastManager.showToast(message)
                    // A non-null number from parseRetryAfterSeconds on the error message restarts
                    // the countdown of the channel that failed, so even a failed send can block
                    // resending.
                    parseRetryAfterSeconds(message)?.let { if (register) emailSeconds = it else smsSeconds = it }
                }
            // Reached after both success and failure, because runCatching absorbs the thrown
            // error.
            isSendingCode = false
        }
    }

    // Checks the fields of the current mode, then runs the matching AccountApi call. E-mail and
    // code are trimmed before checking and sending; passwords are used exactly as typed.
    fun submit() {
        if (isSubmitting) return
        val trimmedEmail = email.trim()
        val normalizedPhone = formatDisplayPhone(phone)
        val trimmedCode = code.trim()
        // Only phone login requires the agreement box. Registration requires a non-blank username,
        // a password of at least 6 characters (5 fails, 6 passes) and a matching confirmation.
        val failed = when (mode) {
            LoginMode.EMAIL -> invalid(
                trimmedEmail.isEmpty() to "请输入邮箱",
                !EMAIL_REGEX.matches(trimmedEmail) to "邮箱格式不正确",
                password.isEmpty() to "请输入密码"
            )
            LoginMode.PHONE -> invalid(
                normalizedPhone.isEmpty() to "请输入手机号",
                !PHONE_REGEX.matches(normalizedPhone) to "手机号格式不正确",
                trimmedCode.isEmpty() to "请输入验证码",
                !agreed to "请先阅读并同意服务协议和隐私政策"
            )
            LoginMode.REGISTER -> invalid(
                trimmedEmail.isEmpty() to "请输入邮箱",
                !EMAIL_REGEX.matches(trimmedEmail) to "邮箱格式不正确",
                trimmedCode.isEmpty() to "请输入邮箱验证码",
                username.isBlank() to "请输入用户名",
                (password.length < 6) to "密码长度不能少于6位",
                (password != confirmPassword) to "两次输入的密码不一致"
            )
        }
        if (failed) return
        isSubmitting = true
        scope.launch {
            runCatching {
                when (mode) {
                    LoginMode.EMAIL -> AccountApi.login(trimmedEmail, password) to "登录成功"
                    LoginMode.PHONE -> AccountApi.phoneLogin(normalizedPhone, trimmedCode) to "登录成功"
                    // The register call's result is not used. A second call logs in with the same
                    // e-mail and password to obtain the user. If that login throws, its error is
                    // toasted even though register has already returned.
                    LoginMode.REGISTER -> {
                        AccountApi.register(trimmedEmail, username.trim(), password, trimmedCode)
                        AccountApi.login(trimmedEmail, password) to "注册成功"
                    }
                }
            }.onSuccess { (user, message) -> finishLogin(user, message) }
                .onFailure { ToastManager.showToast(it.toUserMessage()) }
            // Cleared after either outcome, and only once finishLogin has returned.
            isSubmitting = false
        }
    }

    // Clears the code and both passwords so nothing typed for one mode is submitted in another.
    // E-mail, phone, username, the agreement and both countdowns carry over.
    fun switchTo(next: LoginMode) {
        mode = next
        code = ""
        password = ""
        confirmPassword = ""
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(settingsBackgroundBrush())
    ) {
        // Back pops the whole screen in every mode, including registration; returning to login is
        // done through the bottom link.
        DetailTopBar(
            title = if (mode == LoginMode.REGISTER) "注册账号" else "账号登录",
            onBack = { navController.popBackStack() }
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 24.dp)
        ) {
            Spacer(modifier = Modifier.height(24.dp))
            Text("欢迎来到潮语坊", color = AdaptiveColors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = if (continueToSubscription) "登录后即可开通会员" else "登录后可同步会员权益",
                color = AdaptiveColors.textSecondary,
                fontSize = 14.sp
            )
            Spacer(modifier = Modifier.height(24.dp))

            // The tab row is hidden in register mode, so the mode can only change there through
            // the bottom link.
            if (mode != LoginMode.REGISTER) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(LoginMode.EMAIL to "邮箱登录", LoginMode.PHONE to "手机号登录").forEach { (tab, label) ->
                        val selected = mode == tab
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(20.dp))
                                .background(if (selected) AppColors.primary.copy(alpha = 0.12f) else AdaptiveColors.textSecondary.copy(alpha = 0.08f))
                                .clickable { if (!selected) switchTo(tab) }
                                .padding(horizontal = 16.dp, vertical = 8.dp)
                        ) {
                            Text(
                                text = label,
                                color = if (selected) AppColors.primary else AdaptiveColors.textSecondary,
                                fontSize = 14.sp,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(20.dp))
            }

            when (mode) {
                LoginMode.EMAIL -> {
                    AccountFieldLabel("邮箱")
                    AccountTextField(email, { email = it }, "请输入邮箱地址", Icons.Filled.Email, KeyboardType.Email)
                    Spacer(modifier = Modifier.height(16.dp))
                    AccountFieldLabel("密码")
                    AccountPasswordField(password, { password = it }, "请输入密码")
                    Text(
                        text = "忘记密码？",
                        modifier = Modifier
                            .align(Alignment.End)
                            .clickable { navController.navigate(Routes.resetPassword(email.trim())) }
                            .padding(vertical = 10.dp),
                        color = AppColors.primary,
                        fontSize = 14.sp
                    )
                }
                LoginMode.PHONE -> {
                    AccountFieldLabel("手机号")
                    AccountTextField(phone, { phone = it }, "请输入手机号", Icons.Filled.PhoneAndroid, KeyboardType.Phone)
                    Spacer(modifier = Modifier.height(16.dp))
                    AccountFieldLabel("验证码")
                    VerificationCodeField(
                        value = code,
                        onValueChange = { code = it.filter { char -> char.isDigit() }.take(6) },
                        remainingSeconds = smsSeconds,
                        isSending = isSendingCode,
                        onSendClick = { sendCode() }
                    )
                    Spacer(modifier = Modifier.height(14.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Both the checkbox and the sentence next to it toggle the same flag.
                        AgreementCheckbox(agreed) { agreed = it }
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "我已阅读并同意《服务协议》和《隐私政策》",
                            modifier = Modifier.clickable { agreed = !agreed },
                            color = AdaptiveColors.textSecondary,
                            fontSize = 13.sp
                        )
                    }
                }
                LoginMode.REGISTER -> {
                    AccountFieldLabel("邮箱")
                    AccountTextField(email, { email = it }, "请输入邮箱地址", Icons.Filled.Email, KeyboardType.Email)
                    Spacer(modifier = Modifier.height(16.dp))
                    AccountFieldLabel("邮箱验证码")
                    // Same code field as phone login, but bound to the e-mail countdown, so each
                    // mode's resend button reflects its own channel.
                    VerificationCodeField(
                        value = code,
                        onValueChange = { code = it.filter { char -> char.isDigit() }.take(6) },
                        remainingSeconds = emailSeconds,
                        isSending = isSendingCode,
                        onSendClick = { sendCode() }
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    AccountFieldLabel("用户名")
                    AccountTextField(username, { username = it }, "请输入用户名", Icons.Filled.Person)
                    Spacer(modifier = Modifier.height(16.dp))
                    AccountFieldLabel("密码")
                    AccountPasswordField(password, { password = it }, "请设置密码（不少于6位）")
                    Spacer(modifier = Modifier.height(16.dp))
                    AccountFieldLabel("确认密码")
                    AccountPasswordField(confirmPassword, { confirmPassword = it }, "请再次输入密码")
                }
            }

            Spacer(modifier = Modifier.height(28.dp))
            // isLoading shows submit's busy flag; submit also returns early while that flag is
            // set.
            GradientActionButton(
                text = if (mode == LoginMode.REGISTER) "注册" else "登录",
                isLoading = isSubmitting,
                onClick = { submit() }
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = if (mode == LoginMode.REGISTER) "已有账号？去登录" else "没有账号？立即注册",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { switchTo(if (mode == LoginMode.REGISTER) LoginMode.EMAIL else LoginMode.REGISTER) }
                    .padding(vertical = 8.dp),
                color = AppColors.primary,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}
