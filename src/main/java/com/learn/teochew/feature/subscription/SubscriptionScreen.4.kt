package com.learn.teochew.feature.subscription

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.learn.teochew.core.data.DiscountCodeManager
import com.learn.teochew.core.data.SubscriptionManager
import com.learn.teochew.core.data.UserManager
import com.learn.teochew.core.network.AccountApi
import com.learn.teochew.core.network.ApiException
import com.learn.teochew.core.network.UserInfo
import com.learn.teochew.core.network.toUserMessage
import com.learn.teochew.navigation.Routes
import com.learn.teochew.ui.components.ToastManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun submitRedeemCode(
        scope: CoroutineScope,
        controller: NavHostController,
        redeeming: MutableState<Boolean>,
        redeemCodeInput: MutableState<String>,
        redeemError: MutableState<String?>,
        userInfo: State<UserInfo?>,
        showRedeemDialog: MutableState<Boolean>,
        redemptionSuccessInfo: MutableState<String?>,
) {
    // Rejects taps while a request is in flight; the flag is set before launching and cleared
    // after the result handlers run.
    if (redeeming.value) return

    // Normalizes before validating, so " ab-12 " becomes "AB-12" and passes the 4–32 character
    // check.
    val code = redeemCodeInput.value.trim().uppercase()
    if (!code.matches(Regex("^[A-Z0-9_-]{4,32}$"))) {
        redeemError.value = "请输入 4–32 位字母、数字、横线或下划线"
        return
    }
    val user = userInfo.value
    // A blank token counts as logged out, the same as a missing user.
    val token = user?.token?.takeIf { it.isNotBlank() }
    if (user == null || token == null) {
        showRedeemDialog.value = false
        ToastManager.showToast("请先登录后使用兑换码")
        controller.navigate(Routes.login(true))
        return
    }

    redeeming.value = true
    redeemError.value = null
    scope.launch {
        runCatching { AccountApi.validateDiscountCode(code, token) }
                .onSuccess { result ->
                    if (result.benefitType == "membership") {
                        val activatedPlan = result.planType
                        // Success needs both the activation flag and a non-blank plan; otherwise
                        // the error shows inline and the dialog stays open.
                        if (result.membershipActivated && !activatedPlan.isNullOrBlank()) {
                            DiscountCodeManager.clear()
                            showRedeemDialog.value = false
                            redeemCodeInput.value = ""
                            SubscriptionManager.refreshQuietly(user.userId)
                            redemptionSuccessInfo.value = planDisplayName(result.planType)
                        } else {
                            redeemError.value = "会员兑换失败，请稍后重试"
                        }
                    } else if (result.valid && result.plans.any { it.discountApplied }) {
                        // Keep the code so that the discount is applied at purchase.
                        DiscountCodeManager.save(result.discountCode)
                        showRedeemDialog.value = false
                        redeemCodeInput.value = ""
                        ToastManager.showToast("优惠已生效，购买时将自动使用")
                    } else {
                        redeemError.value = "该活动暂未配置折扣价格"
                    }
                }
                .onFailure { err ->
                    if (err is ApiException && err.code == 401) {
                        showRedeemDialog.value = false
                        UserManager.logout()
                        ToastManager.showToast("登录状态已过期，请重新登录")
                        controller.navigate(Routes.login(true))
                    } else {
                        redeemError.value = err.toUserMessage()
                    }
                }
        // Re-enables submission after either outcome.
        redeeming.value = false
    }
}
