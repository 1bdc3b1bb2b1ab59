/*
 * Shared building blocks for the account forms. The private AccountInput wraps one
 * OutlinedTextField with fixed styling. The plain, password and verification-code fields all go
 * through it, so they differ only in placeholder, icons, keyboard type and masking. The buttons
 * and the agreement tick are stateless: callers own loading, countdown and checked state and pass
 * them in. formatDisplayPhone is a pure string helper used when a phone number is displayed.
 */
package com.learn.teochew.feature.account

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.AppColors

/** Shared fields and buttons of the account screens (login, register, reset password, close account). */
val EMAIL_REGEX = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")

/** Digits only, without a +86 / 0086 prefix: "+86 138-1234-5678" → "13812345678". */
fun formatDisplayPhone(phone: String): String {
    // Every non-digit is removed first, so spaces, dashes and the plus sign are gone before the
    // prefix checks.
    val digits = phone.filter { it.isDigit() }
    return when {
        // A 13-digit string starting with 86 is taken as 86 plus 11 digits; dropping two leaves
        // those 11.
        digits.length == 13 && digits.startsWith("86") -> digits.drop(2)
        // The 0086 form has 15 digits. Any other length, such as a bare 11-digit number or 12
        // digits starting with 86, is returned unchanged.
        digits.length == 15 && digits.startsWith("0086") -> digits.drop(4)
        else -> digits
    }
}

/**
 * Label for the field beneath it, with 8 dp of space below.
 */
@Composable
fun AccountFieldLabel(label: String) {
    Text(
        text = label,
        modifier = Modifier.padding(bottom = 8.dp),
        color = AdaptiveColors.textPrimary,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium
    )
}

/**
 * Common base for every field here. It is single-line with 12 dp corners, a primary border when
 * focused, and the card colour as the container in both focus states. The leading icon is always
 * tinted with the primary colour.
 */
@Composable
private fun AccountInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: @Composable () -> Unit,
    leadingIcon: ImageVector,
    keyboardType: KeyboardType,
    modifier: Modifier = Modifier.fillMaxWidth(),
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        placeholder = placeholder,
        leadingIcon = { Icon(leadingIcon, contentDescription = null, tint = AppColors.primary) },
        trailingIcon = trailingIcon,
        singleLine = true,
        visualTransformation = visualTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = AppColors.primary,
            unfocusedBorderColor = AdaptiveColors.textSecondary.copy(alpha = 0.3f),
            focusedContainerColor = AdaptiveColors.cardBackground,
            unfocusedContainerColor = AdaptiveColors.cardBackground,
            focusedTextColor = AdaptiveColors.textPrimary,
            unfocusedTextColor = AdaptiveColors.textPrimary
        )
    )
}

@Composable
fun AccountTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    icon: ImageVector,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    // The placeholder string is wrapped in secondary-coloured Text, and the modifier keeps
    // AccountInput's full-width default.
    AccountInput(value, onValueChange, { Text(placeholder, color = AdaptiveColors.textSecondary) }, icon, keyboardType)
}

@Composable
fun AccountPasswordField(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    // Each password field keeps its own visibility flag, starting hidden, only while it stays
    // composed.
    var visible by remember { mutableStateOf(false) }
    // Tapping the trailing eye icon flips visible, which removes the mask and swaps the icon to
    // its crossed-out form.
    AccountInput(
        value = value,
        onValueChange = onValueChange,
        placeholder = { Text(placeholder, color = AdaptiveColors.textSecondary) },
        leadingIcon = Icons.Filled.Lock,
        keyboardType = KeyboardType.Password,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            Icon(
                if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                contentDescription = if (visible) "隐藏密码" else "显示密码",
                modifier = Modifier.clickable { visible = !visible },
                tint = AdaptiveColors.textSecondary
            )
        }
    )
}

/** Code input with its send button; the button waits while sending and during the countdown. */
@Composable
fun VerificationCodeField(
    value: String,
    onValueChange: (String) -> Unit,
    countdown: Int,
    sending: Boolean,
    onSendClick: () -> Unit,
    placeholder: String = "请输入验证码",
    leadingIcon: ImageVector = Icons.Filled.Lock,
    isRequired: Boolean = false
) {
    // Sending or any countdown above zero disables the button; countdown 30 shows "30秒后重发", and 0
    // or below re-enables it.
    val enabled = !sending && countdown <= 0
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) overrides the full-width default, so the input takes whatever width the
        // spacer and button leave.
        AccountInput(
            value = value,
            onValueChange = onValueChange,
            placeholder = {
                Row {
                    // For a required field, the placeholder gets an asterisk in AppColors.favorite
                    // in front of it.
                    if (isRequired) Text("* ", color = AppColors.favorite)
                    Text(placeholder, color = AdaptiveColors.textSecondary)
                }
            },
            leadingIcon = leadingIcon,
            keyboardType = KeyboardType.Number,
            modifier = Modifier.weight(1f)
        )
        Spacer(modifier = Modifier.width(10.dp))
        // Border and text switch to the dimmed secondary colour when disabled. clickable(enabled)
        // blocks taps then, so onSendClick cannot fire again while sending or counting down.
        Box(
            modifier = Modifier
                .height(52.dp)
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, if (enabled) AppColors.primary else AdaptiveColors.textSecondary.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
                .clickable(enabled = enabled, onClick = onSendClick)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = when {
                    sending -> "发送中..."
                    countdown > 0 -> "${countdown}秒后重发"
                    else -> "获取验证码"
                },
                color = if (enabled) AppColors.primary else AdaptiveColors.textSecondary,
                fontSize = 14.sp
            )
        }
    }
}

/**
 * Overload with other parameter names. It forwards to the main version, which keeps its default
 * placeholder, lock icon and isRequired false.
 */
@Composable
fun VerificationCodeField(
    value: String,
    onValueChange: (String) -> Unit,
    remainingSeconds: Int,
    isSending: Boolean,
    onSendClick: () -> Unit
) {
    VerificationCodeField(value, onValueChange, countdown = remainingSeconds, sending = isSending, onSendClick = onSendClick)
}

/**
 * Full-width pill with a horizontal gradient from the primary colour to a fixed second colour.
 * While isLoading, a white spinner replaces the text and taps are ignored.
 */
@Composable
fun GradientActionButton(text: String, isLoading: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(RoundedCornerShape(26.dp))
            .background(Brush.horizontalGradient(listOf(AppColors.primary, Color(0xFF9B6BFF))))
            .clickable(enabled = !isLoading, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Text(text, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** The round tick in front of an agreement line; the line's text is the caller's. */
@Composable
fun AgreementCheckbox(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Stateless: a tap reports !checked through onCheckedChange. The new look appears only after
    // the caller passes the changed value back in.
    Box(
        modifier = Modifier
            .size(20.dp)
            .clip(CircleShape)
            .background(if (checked) AppColors.primary else Color.Transparent)
            .border(1.5.dp, if (checked) AppColors.primary else AdaptiveColors.textSecondary, CircleShape)
            .clickable { onCheckedChange(!checked) },
        contentAlignment = Alignment.Center
    ) {
        // The tick shows only when checked; unchecked, the box is an outlined empty circle.
        if (checked) Icon(Icons.Filled.Check, contentDescription = "已同意", tint = Color.White, modifier = Modifier.size(14.dp))
    }
}
