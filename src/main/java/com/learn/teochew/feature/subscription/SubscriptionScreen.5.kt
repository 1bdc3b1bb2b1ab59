package com.learn.teochew.feature.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.learn.teochew.ui.components.AssetImage
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.AppColors
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel

// Dialog card for entering and redeeming an exchange code.
@Composable
private fun SubscriptionDialogContent(
    navController: NavHostController,
    isVisible: MutableState<Boolean>,
    isSuccess: MutableState<Boolean>
) {
    val redeemViewModel: RedeemViewModel = koinViewModel()
    val redeemState = redeemViewModel.state.collectAsState()
    val scope = rememberCoroutineScope()
    // These values live only while the dialog is in the composition. Removing it resets the code,
    // error and loading flag.
    val code = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }

    // The card is capped at 420 dp wide on large screens, with a 20 dp outer margin and 24 dp
    // inner padding.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .widthIn(max = 420.dp)
            .clip(RoundedCornerShape(30.dp))
            .background(AdaptiveColors.cardBackground)
            .padding(24.dp)
    ) {
        // The close button is disabled while a redeem is running, so the dialog cannot be
        // dismissed mid-request. Closing clears the error but keeps the typed code.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(44.dp)
                .clip(CircleShape)
                .background(AdaptiveColors.textSecondary.copy(alpha = 0.1f))
                .clickable(enabled = !loading.value) {
                    isVisible.value = false
                    error.value = null
                },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "关闭",
                modifier = Modifier.size(24.dp),
                tint = AdaptiveColors.textPrimary
            )
        }

        // The 48 dp top padding clears the 44 dp close button pinned to the top end, so the button
        // never overlaps the icon or the title.
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            AssetImage(
                fileName = "icon",
                modifier = Modifier
                    .size(86.dp)
                    .clip(RoundedCornerShape(20.dp)),
                contentScale = ContentScale.Crop,
                contentDescription = "潮语坊"
            )

            Spacer(modifier = Modifier.height(22.dp))
            Text(
                text = "潮语坊 · 您的潮汕话学习好伙伴",
                color = AdaptiveColors.textSecondary,
                fontSize = 15.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center
            )

            Spacer(modifier = Modifier.height(22.dp))
            Text(
                text = "兑换优惠",
                color = AdaptiveColors.textPrimary,
                fontSize = 28.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(26.dp))
            // Any edit clears the previous error, removing both the red border and the message.
            OutlinedTextField(
                value = code.value,
                onValueChange = {
                    code.value = it
                    error.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading.value,
                readOnly = false,
                placeholder = { Text("输入兑换码") },
                isError = error.value != null,
                singleLine = true,
                shape = RoundedCornerShape(24.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = AdaptiveColors.textSecondary.copy(alpha = 0.08f),
                    unfocusedContainerColor = AdaptiveColors.textSecondary.copy(alpha = 0.08f),
                    disabledContainerColor = AdaptiveColors.textSecondary.copy(alpha = 0.06f),
                    focusedBorderColor = AppColors.primary,
                    unfocusedBorderColor = Color.Transparent
                )
            )
            // The message row exists only while an error is set. orEmpty just satisfies the
            // nullable type.
            if (error.value != null) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = error.value.orEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFFD32F2F),
                    fontSize = 13.sp
                )
            }

            Spacer(modifier = Modifier.height(18.dp))
            // The loading and blank checks repeat the button's enabled rule, so a second tap can
            // never start a second redeem. Whitespace-only input is rejected before trimming, so "
            // AB12 " is sent as "AB12" and "   " is never sent.
            Button(
                onClick = {
                    if (loading.value || code.value.isBlank()) return@Button
                    val redeemCode = code.value.trim()
                    loading.value = true
                    error.value = null
                    val handle: () -> Unit = {
                        redeemViewModel.state.value = RedeemUiState.Loading
                        scope.launch {
                            val redeemResult = redeemViewModel.redeem(redeemCode)
                            // The spinner is cleared before branching, so both success and failure
                            // re-enable the field and the button.
                            loading.value = false
                            when (redeemResult) {
                                is AppResult.Success -> {
                                    isSuccess.value = true
                                    // This reset runs in its own coroutine, so the success branch
                                    // does not wait on it before starting the close timer.
                                    scope.launch {
                                        redeemViewModel.resetToIdle()
                                    }

                                    // The 2000 ms pause keeps the success state visible for two
                                    // seconds. The dialog then closes, and every field is cleared
                                    // so reopening starts blank before the app goes home.
                                    scope.launch {
                                        kotlinx.coroutines.delay(2000)
                                        isVisible.value = false
                                        isSuccess.value = false
                                        code.value = ""
                                        error.value = null
                                        redeemViewModel.resetToIdle()
                                        navigateWithLogin(
                                            controller = navController,
                                            targetRoute = AppRoutes.HOME
                                        )
                                    }
                                }

                                is AppResult.Failure -> {
                                    // On failure the code is kept for correction. The message
                                    // shows under the field and marks it as an error until the
                                    // next edit.
                                    error.value = redeemResult.message
                                }
                            }
                        }
                    }
                    if (redeemState.value == RedeemUiState.Idle || redeemState.value == RedeemUiState.Loading) {
                        scope.launch {
                            redeemViewModel.resetToIdle()
                            handle()
                        }
                    } else {
                        handle()
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = !loading.value && code.value.isNotBlank(),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary)
            ) {
                // While loading, a 16 dp spinner replaces the label, so the button keeps its 52 dp
                // height.
                if (loading.value) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                            color = Color.White
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("兑换中...")
                    }
                } else {
                    Text(text = "兑换", fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
                }
            }
        }
    }
}
