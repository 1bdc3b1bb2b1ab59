package com.learn.teochew.feature.subscription

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.learn.teochew.core.data.DiscountCodeManager
import com.learn.teochew.core.data.UserManager
import com.learn.teochew.core.network.ApiException
import com.learn.teochew.core.network.SubscriptionPlan
import com.learn.teochew.core.network.UserInfo
import com.learn.teochew.core.pay.PaymentMethod
import com.learn.teochew.core.pay.PendingWechatPayment
import com.learn.teochew.core.pay.WechatPaymentReconcileResult
import com.learn.teochew.core.pay.WechatPaymentReconciler
import com.learn.teochew.navigation.Routes
import com.learn.teochew.ui.components.ToastManager

private fun plansOf(state: MutableState<List<SubscriptionPlan>>): List<SubscriptionPlan> = state.value

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPurchasing(state: MutableState<Boolean>): Boolean = state.value

private fun setPurchasing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun errorMessage(state: MutableState<String>): String = state.value

private fun selectedPaymentMethod(state: MutableState<PaymentMethod>): PaymentMethod = state.value

private fun isPaymentDialogShown(state: MutableState<Boolean>): Boolean = state.value

private fun setPaymentDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isConfirmDialogShown(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isReconciling(state: MutableState<Boolean>): Boolean = state.value

internal fun setReconciling(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun couponCode(state: MutableState<String>): String = state.value

private fun discountCode(state: MutableState<String>): String = state.value

private fun isDiscountInputShown(state: MutableState<Boolean>): Boolean = state.value

private fun setDiscountInputShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun discountInput(state: MutableState<String>): String = state.value

private fun isSuccessDialogShown(state: MutableState<Boolean>): Boolean = state.value

private fun setSuccessDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun successPlanName(state: MutableState<String>): String = state.value

private fun selectedIndex(state: MutableIntState): Int = state.intValue

private fun isClosing(state: MutableState<Boolean>): Boolean = state.value

private fun setClosing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Guards against popping the back stack twice when close is triggered repeatedly.
private fun closeSubscription(navController: NavHostController, closingState: MutableState<Boolean>) {
    if (isClosing(closingState)) return
    setClosing(closingState, true)
    navController.popBackStack("subscription", true)
}

/**
 * Confirms a pending WeChat payment for the current user, gives feedback for each outcome and
 * returns the reconciler's result unchanged. notifyOnPending controls whether an unresolved
 * outcome shows a toast.
 */
internal suspend fun reconcileWechatPayment(
    navController: NavHostController,
    userState: State<UserInfo>,
    plansState: MutableState<List<SubscriptionPlan>>,
    planNameState: MutableState<String>,
    reconcilingState: MutableState<Boolean>,
    pending: PendingWechatPayment,
    wxAppId: Int,
    notifyOnPending: Boolean
): WechatPaymentReconcileResult {
    // With no user, the reconciler is never called and the result is reported as NoPendingOrder.
    val currentUser = readUserInfo(userState) ?: return WechatPaymentReconcileResult.NoPendingOrder
    try {
        val reconcileResult = WechatPaymentReconciler.reconcileForUser(currentUser, wxAppId, pending)

        when (reconcileResult) {
            is WechatPaymentReconcileResult.Success -> {
                // If the result carries no plan type, the type stored with the pending order is
                // used.
                val purchasedPlanType = reconcileResult.planType ?: pending.planType
                val purchasedPlan = plansOf(plansState).find { it.planType == purchasedPlanType }
                // The discount code is cleared only when a loaded plan of that type had a discount
                // applied. If plans are not loaded or none match, the code is kept.
                if (purchasedPlan?.discountApplied == true) {
                    DiscountCodeManager.clear()
                }
                setPlanName(planNameState, planDisplayName(purchasedPlanType))
            }

            WechatPaymentReconcileResult.Closed -> {
                ToastManager.showToast("微信支付未完成")
            }

            is WechatPaymentReconcileResult.Error -> {
                // A 401 means the session is no longer valid, so the user is logged out and sent
                // to login. Any other error is treated like Pending.
                if (reconcileResult.cause is ApiException && reconcileResult.cause.code == 401) {
                    UserManager.logout()
                    ToastManager.showToast("登录状态已过期，请重新登录")
                    navController.navigate(Routes.login(true))
                } else if (notifyOnPending) {
                    ToastManager.showToast("支付结果确认中，请稍后查看会员状态", 3500L)
                }
            }

            WechatPaymentReconcileResult.Pending -> {
                if (notifyOnPending) {
                    ToastManager.showToast("支付结果确认中，请稍后查看会员状态", 3500L)
                }
            }

            // These outcomes give no feedback and leave the plan name untouched.
            WechatPaymentReconcileResult.Expired,
            WechatPaymentReconcileResult.NoPendingOrder -> Unit
        }

        return reconcileResult
    } finally {
        // Runs on every exit from the try, including a thrown exception. It does not run on the
        // early return when no user is present.
        setReconciling(reconcilingState, false)
    }
}
