package com.learn.teochew.feature.subscription

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import com.learn.teochew.core.network.SubscriptionPlan
import com.learn.teochew.core.network.UserInfo
import com.learn.teochew.core.pay.PendingWechatPaymentStore
import com.learn.teochew.core.pay.WeChatPayCallback
import com.learn.teochew.core.pay.WechatPaymentReconcileResult
import com.learn.teochew.ui.components.ToastManager

import kotlinx.coroutines.flow.FlowCollector

private class PaymentCallbackCollector(
    private val userInfo: State<UserInfo?>,
    private val paying: MutableState<Boolean>,
    private val navController: NavHostController,
    private val plans: MutableState<List<SubscriptionPlan>>,
    private val successInfo: MutableState<String?>
) : FlowCollector<WeChatPayCallback> {
    override suspend fun emit(value: WeChatPayCallback) {
        // A callback is dropped silently when no user is signed in or that user has no pending
        // payment.
        val currentUserId = userInfo.value?.userId ?: return
        val pendingPayment = PendingWechatPaymentStore.getForUser(currentUserId) ?: return
        // Every branch reconciles with the server instead of trusting errCode. Only 0 passes 4 and
        // opens orders; every other code passes 1 and stays put.
        when (value.errCode) {
            0 -> {
                // Set before the suspend call so the screen shows busy for the whole reconcile.
                paying.value = true
                reconcileWechatPayment(
                    navController = navController,
                    userInfo = userInfo,
                    plans = plans,
                    successInfo = successInfo,
                    paying = paying,
                    pendingPayment = pendingPayment,
                    4,
                    openOrders = true
                )
            }
            -2 -> {
                paying.value = true
                val result = reconcileWechatPayment(
                    navController = navController,
                    userInfo = userInfo,
                    plans = plans,
                    successInfo = successInfo,
                    paying = paying,
                    pendingPayment = pendingPayment,
                    1,
                    openOrders = false
                )
                // A confirmed payment shows no cancel toast. The toast appears only while the
                // result is unconfirmed or failed.
                if (result is WechatPaymentReconcileResult.Pending || result is WechatPaymentReconcileResult.Error) {
                    ToastManager.showToast("已取消支付；如已扣款，会员状态会自动同步")
                }
            }
            else -> {
                paying.value = true
                val result = reconcileWechatPayment(
                    navController = navController,
                    userInfo = userInfo,
                    plans = plans,
                    successInfo = successInfo,
                    paying = paying,
                    pendingPayment = pendingPayment,
                    1,
                    openOrders = false
                )
                if (result is WechatPaymentReconcileResult.Pending || result is WechatPaymentReconcileResult.Error) {
                    // Shows errStr when it is not blank, otherwise a generic "confirming" message.
                    ToastManager.showToast(value.errStr?.takeIf { it.isNotBlank() } ?: "微信支付结果确认中")
                }
            }
        }
    }
}
