package com.learn.teochew.feature.subscription

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope

private fun resetRedeemDialog(
    showRedeemDialog: MutableState<Boolean>,
    redeemError: MutableState<String?>
) {
    // Hides the dialog and drops its error together, so reopening it never shows the previous
    // attempt's message.
    showRedeemDialog.value = false
    redeemError.value = null
}

private fun onRedeemCodeChanged(
    redeemCode: MutableState<String>,
    redeemError: MutableState<String?>,
    it: String
) {
    // Truncation happens before uppercasing, so a code can still exceed 32 characters when
    // uppercase() expands a character, such as "ß" becoming "SS". Any edit clears a stale error
    // message.
    redeemCode.value = it.take(32).uppercase()
    redeemError.value = null
}

private fun onRedeemClick(
    navController: NavHostController,
    scope: CoroutineScope,
    redeemCode: MutableState<String>,
    showRedeemDialog: MutableState<Boolean>,
    redeemError: MutableState<String?>,
    isRedeeming: State<Boolean>,
    redeemSuccess: MutableState<Boolean>,
    showSuccessDialog: MutableState<Boolean>
) {
    submitRedeemCode(
        navController,
        scope,
        redeemCode,
        showRedeemDialog,
        redeemError,
        isRedeeming,
        redeemSuccess,
        showSuccessDialog
    )
}

@Composable
private fun RowScope.RedeemButtonLabel(isRedeeming: MutableState<Boolean>) {
    // While redeeming, a 20dp white spinner takes the place of the label.
    if (isRedeeming.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        Text("兑换", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

private fun onSuccessDialogDismiss(
    redeemedPlanLabel: MutableState<String?>,
    navController: NavHostController,
    showSuccessDialog: MutableState<Boolean>
) {
    // The label is cleared before closing, so the success text does not linger with an old plan
    // name. CloseSuccessButton repeats this same sequence.
    redeemedPlanLabel.value = null
    closeSubscription(navController, showSuccessDialog)
}

@Composable
private fun SuccessText(planLabel: String) {
    Text("已成功开通「$planLabel」。")
}

@Composable
private fun CloseSuccessButton(
    navController: NavHostController,
    redeemedPlanLabel: MutableState<String?>,
    showSuccessDialog: MutableState<Boolean>
) {
    TextButton(
        onClick = {
            redeemedPlanLabel.value = null
            closeSubscription(navController, showSuccessDialog)
        },
        content = { Text("好的") }
    )
}

private fun onPurchaseSuccessDialogDismiss(redeemedPlanLabel: MutableState<String?>) {
    // Dismissing clears only the label. Unlike DoneButton, it does not navigate.
    redeemedPlanLabel.value = null
}

@Composable
private fun SuccessMessage(planLabel: String) {
    Text("已成功开通「$planLabel」，感谢您的支持！")
}

@Composable
private fun DoneButton(
    navController: NavHostController,
    redeemedPlanLabel: MutableState<String?>
) {
    TextButton(
        onClick = {
            redeemedPlanLabel.value = null
            navController.popBackStack()
        },
        content = { Text("完成") }
    )
}

@Composable
private fun FeatureRow(icon: ImageVector, text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = AppColors.primary,
            modifier = Modifier.size(26.dp)
        )
        Spacer(Modifier.size(14.dp))
        // weight(1f) lets the text take the leftover width, which pins the check icon to the right
        // edge.
        Text(
            text = text,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            color = AdaptiveColors.textPrimary,
            modifier = Modifier.weight(1f)
        )
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
            tint = AppColors.primary,
            modifier = Modifier.size(20.dp)
        )
    }
}
