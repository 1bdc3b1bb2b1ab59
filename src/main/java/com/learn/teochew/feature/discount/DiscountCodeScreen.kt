/*
 * Shows a form where the user enters a discount code, checks it with the server and stores it,
 * followed by fixed usage rules and instructions for getting a code. The stored code comes from
 * DiscountCodeManager.activeCode and seeds the text field. The button and the keyboard Done action
 * both call activate, which receives the screen's input and activating states. It checks the
 * format, launches the server check in the screen's coroutine scope, saves a valid code and clears
 * the busy flag. The rest of the layout is static text and images.
 */
package com.learn.teochew.feature.discount

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import com.learn.teochew.R
import com.learn.teochew.core.data.DiscountCodeManager
import com.learn.teochew.core.network.AccountApi
import com.learn.teochew.core.network.toUserMessage
import com.learn.teochew.ui.components.DetailTopBar
import com.learn.teochew.ui.components.ToastManager
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.AppColors
import com.learn.teochew.ui.theme.appBackgroundBrush

import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

@Composable
fun DiscountCodeScreen(navController: NavHostController) {
    // This scope belongs to the composition, so the validation coroutine launched by activate is
    // cancelled if the screen leaves composition before the request finishes.
    val scope = rememberCoroutineScope()
    // Holds null when no code has been stored. This value drives both the field's initial text and
    // the activated label.
    val codeText = DiscountCodeManager.activeCode.collectAsState()
    // The state is keyed on the stored code, so any change to it, including the save in activate,
    // replaces whatever the user typed with the new stored code. Null becomes an empty field.
    val input = remember(codeText.value) { mutableStateOf(codeText.value ?: "") }
    // Stays true while a server check is running. It disables the button, swaps the label for a
    // spinner and makes activate return early.
    val activating = remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().background(appBackgroundBrush())
    ) {
        DetailTopBar("折扣码", { navController.popBackStack() })

        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
        ) {
            Spacer(Modifier.height(28.dp))
            OutlinedTextField(
                value = input.value,
                onValueChange = { input.value = it.take(32).uppercase() },
                modifier = Modifier.fillMaxWidth().height(62.dp),
                placeholder = { Text("请输入折扣码") },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = { activate(scope, input, activating) }),
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = AdaptiveColors.textPrimary,
                    unfocusedTextColor = AdaptiveColors.textPrimary,
                    focusedContainerColor = AdaptiveColors.cardBackground,
                    unfocusedContainerColor = AdaptiveColors.cardBackground,
                    cursorColor = AppColors.primary,
                    focusedBorderColor = AppColors.primary,
                    unfocusedBorderColor = AppColors.primary
                )
            )
            Spacer(Modifier.height(18.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp)
                    .clip(RoundedCornerShape(29.dp))
                    .background(Brush.horizontalGradient(listOf(AppColors.primary, Color(0xFF6759F7))))
                    .clickable(enabled = !activating.value) { activate(scope, input, activating) },
                contentAlignment = Alignment.Center
            ) {
                if (activating.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    // Normalizes the same way activate does, so surrounding spaces or lowercase
                    // text still match the stored code.
                    val normalized = input.value.trim().uppercase()
                    val activatedCode = codeText.value
                    // Shows the activated label only when a non-blank code is stored and the field
                    // holds that same code. With "ABCD" stored and "ABCD " typed, the label reads
                    // activated. With "ABCE" typed, it reads confirm.
                    val isActivated = activatedCode == normalized && !activatedCode.isNullOrBlank()
                    Text(
                        if (isActivated) "已激活" else "确定",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Spacer(Modifier.height(18.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(AdaptiveColors.cardBackground)
                    .padding(horizontal = 16.dp, vertical = 15.dp)
            ) {
                // These rules are display text only. Nothing on this screen enforces them.
                RuleText("1. 激活折扣码后，购买会员时将自动使用")
                RuleText("2. 每个折扣码只能成功购买一次")
                RuleText("3. 折扣码优惠不与其他优惠叠加")
                RuleText("4. 支付取消后，折扣码仍可再次使用")
            }
            Spacer(Modifier.height(36.dp))
            Text("如何获得折扣码？", color = AdaptiveColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(AdaptiveColors.cardBackground)
                    .padding(16.dp)
            ) {
                // An icon, a title and a highlighted subtitle in a row. The weighted column takes
                // the width left after the 56dp icon and the 14dp spacer.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painter = painterResource(R.drawable.ic_xiaohongshu),
                        contentDescription = "小红书",
                        modifier = Modifier.size(56.dp).clip(RoundedCornerShape(14.dp))
                    )
                    Spacer(Modifier.width(14.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text("小红书图文种草", color = AdaptiveColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(4.dp))
                        Text("可兑换折扣码", color = AppColors.primary, fontSize = 14.sp)
                    }
                }
                Spacer(Modifier.height(14.dp))
                Text(
                    "发一篇提及潮语坊的小红书笔记，然后添加客服微信即可领取折扣码。",
                    color = AdaptiveColors.textSecondary,
                    fontSize = 14.sp,
                    lineHeight = 21.sp
                )
            }
            Spacer(Modifier.height(14.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(AdaptiveColors.cardBackground)
                    .padding(16.dp)
            ) {
                // Same layout as the first instruction card, with a different icon and different
                // text.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painter = painterResource(R.drawable.ic_douyin),
                        contentDescription = "抖音",
                        modifier = Modifier.size(56.dp).clip(RoundedCornerShape(14.dp))
                    )
                    Spacer(Modifier.width(14.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text("抖音图文/视频种草", color = AdaptiveColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(4.dp))
                        Text("可兑换折扣码", color = AppColors.primary, fontSize = 14.sp)
                    }
                }
                Spacer(Modifier.height(14.dp))
                Text(
                    "发一篇提及潮语坊的抖音图文或视频，然后添加潮语坊抖音账号私信领取折扣码。",
                    color = AdaptiveColors.textSecondary,
                    fontSize = 14.sp,
                    lineHeight = 21.sp
                )
            }
            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * Gives every rule line the same secondary colour, size and line height.
 */
@Composable
private fun RuleText(text: String) {
    Text(text, color = AdaptiveColors.textSecondary, fontSize = 14.sp, lineHeight = 24.sp)
}

/**
 * Validates the typed code locally and, if the format passes, asks the server whether it is valid.
 * The result is reported with a toast, and the code is stored on success. It writes to both states
 * passed in, so the caller must pass the same instances its UI reads.
 */
private fun activate(
    scope: CoroutineScope,
    input: MutableState<String>,
    activating: MutableState<Boolean>
) {
    // Trims and uppercases before the format check, so " ab12 " is checked and sent as "AB12".
    val code = input.value.trim().uppercase()
    // Ignores calls made while a request is already in flight.
    if (activating.value) return
    // A code is 4 to 32 letters, digits, '_' or '-'
    if (code.length !in 4..32 || !code.all { it.isLetterOrDigit() || it == '_' || it == '-' }) {
        ToastManager.showToast("请输入正确的折扣码")
        return
    }
    // Set before launching, so a second call in the same frame returns at the busy check above.
    activating.value = true
    scope.launch {
        runCatching { AccountApi.validateDiscountCode(code) }
            .onSuccess { result ->
                if (result.valid) {
                    // Stores the code returned by the server rather than the typed one. Storing it
                    // also updates activeCode, which re-keys the field's state to that code.
                    DiscountCodeManager.save(result.discountCode)
                    // Shows the server's version of the code in the field straight away, without
                    // waiting for the flow to recompose.
                    input.value = result.discountCode
                    ToastManager.showToast("折扣码已激活，购买时将自动使用")
                } else {
                    // An invalid result leaves any previously stored code in place.
                    ToastManager.showToast("折扣码无效或已被使用")
                }
            }
            .onFailure { ToastManager.showToast(it.toUserMessage()) }
        // Placed after the result handlers, so the busy flag clears on success, invalid and
        // failure results alike.
        activating.value = false
    }
}
