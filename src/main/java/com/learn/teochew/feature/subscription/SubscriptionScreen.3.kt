package com.learn.teochew.feature.subscription

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.learn.teochew.core.data.DiscountCodeManager
import com.learn.teochew.core.data.SubscriptionManager
import com.learn.teochew.core.data.UserManager
import com.learn.teochew.core.network.AccountApi
import com.learn.teochew.core.network.ApiException
import com.learn.teochew.core.network.SubscriptionPlan
import com.learn.teochew.core.network.UserInfo
import com.learn.teochew.core.network.toUserMessage
import com.learn.teochew.core.pay.AlipayHelper
import com.learn.teochew.core.pay.PaymentMethod
import com.learn.teochew.core.pay.PendingWechatPaymentStore
import com.learn.teochew.core.pay.WeChatAvailability
import com.learn.teochew.core.pay.WeChatPayManager
import com.learn.teochew.navigation.MainTabRoute
import com.learn.teochew.navigation.Routes
import com.learn.teochew.ui.components.ToastManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun SubscriptionScreen(navController: NavHostController) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val subscriptionState by SubscriptionManager.state.collectAsState()
    val user by UserManager.currentUser.collectAsState()
    val discountCode by DiscountCodeManager.code.collectAsState()
    val discountEnabled by DiscountCodeManager.enabled.collectAsState()
    val discountConfig by DiscountCodeManager.config.collectAsState()

    var plans by remember { mutableStateOf(SubscriptionManager.state.value.plans) }
    // Preference order: the yearly plan, then the second plan, then the first, then "monthly" when
    // no plans are cached.
    var selectedPlanType by remember {
        mutableStateOf(
            subscriptionState.plans.find { it.planType == "yearly" }?.planType
                ?: subscriptionState.plans.getOrNull(1)?.planType
                ?: subscriptionState.plans.firstOrNull()?.planType
                ?: "monthly"
        )
    }
    var selectedPaymentMethod by remember { mutableStateOf(PaymentMethod.ALIPAY) }
    var agreedToTerms by remember { mutableStateOf(false) }
    // Starts in the loading state only when no plans are cached yet.
    var isLoadingInitialData by remember { mutableStateOf(subscriptionState.plans.isEmpty()) }
    var isPaying by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var successInfo by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        loadError = null
        if (subscriptionState.plans.isEmpty()) {
            isLoadingInitialData = true
        }
        runCatching { SubscriptionManager.refreshFromServer(user?.userId) }
            .onSuccess { state ->
                plans = state.plans
            }
            .onFailure { throwable ->
                loadError = throwable.localizedMessage ?: "加载失败，请稍后重试"
            }
        // Cleared after success or failure alike.
        isLoadingInitialData = false
    }

    // The spinner shows only while loading with no plans; cached plans stay visible during a
    // refresh.
    LaunchedEffect(subscriptionState.isLoading) {
        isLoadingInitialData = subscriptionState.plans.isEmpty() && subscriptionState.isLoading
    }

    // Keeps the selection valid when the plan list changes. With an empty list, the current
    // selection is kept.
    LaunchedEffect(subscriptionState.plans) {
        plans = subscriptionState.plans
        if (selectedPlanType !in subscriptionState.plans.map(SubscriptionPlan::planType)) {
            selectedPlanType = subscriptionState.plans.find { it.planType == "yearly" }?.planType
                ?: subscriptionState.plans.getOrNull(1)?.planType
                ?: subscriptionState.plans.firstOrNull()?.planType
                ?: selectedPlanType
        }
    }

    val defaultPlans = listOf(
        SubscriptionPlan(
            "monthly", "月卡", 10.0, 12.0, "每月", 4,
            listOf("体验全部付费资料", "支持续费与到期提醒", "更新时第一时间看到新资料"),
            discountApplied = false
        ),
        SubscriptionPlan(
            "yearly", "年卡", 96.0, 120.0, "每年", 52,
            listOf("全年无限查看全部资料", "续费规则更清晰", "更适合长期学习陪伴"),
            highlight = true, badge = "推荐", discountApplied = true
        )
    )
    // A load error shows no plans at all rather than the built-in defaults. The defaults appear
    // only when there is no error and the server list is empty.
    val displayPlans = loadError?.let { emptyList() } ?: plans.takeIf { it.isNotEmpty() } ?: defaultPlans
    val currentUser = user
    val scrollState = rememberScrollState()
    val allianceChengyuPage = remember(discountConfig.isAvailable, discountEnabled) {
        discountConfig.pages.firstOrNull { it.pageCode == "alliance-chengyu" }
    }
    val isAllianceChengyu = allianceChengyuPage != null && discountConfig.isAvailable
    // Computed once per composition; WeChat is preferred whenever it reports AVAILABLE.
    val onlyAvailablePaymentMethod = remember {
        if (WeChatAvailability.current() == WeChatAvailability.AVAILABLE) {
            PaymentMethod.WECHAT
        } else {
            PaymentMethod.ALIPAY
        }
    }
    val showPaymentMethodSwitcher = !isAllianceChengyu && false

    // Replaces the Alipay default with the method chosen at first composition.
    LaunchedEffect(onlyAvailablePaymentMethod) {
        selectedPaymentMethod = onlyAvailablePaymentMethod
    }

    val selectedPlan = displayPlans.firstOrNull { it.planType == selectedPlanType }

    successInfo?.let { planName ->
        SubscriptionSuccessDialog(
            planName = planName,
            onConfirm = {
                successInfo = null
                navController.navigate(MainTabRoute.HomeDiscover.route) {
                    // Keeps HOME on the back stack, and launchSingleTop avoids stacking a second
                    // copy of the target.
                    popUpTo(Routes.HOME) { inclusive = false }
                    launchSingleTop = true
                }
            }
        )
    }
}

// Validates the selection, then pays with WeChat or Alipay; Alipay payments are confirmed with the server.
private fun handlePurchase(
    coroutineScope: CoroutineScope,
    isPayingState: MutableState<Boolean>,
    onLoadingChange: MutableState<Boolean>,
    plansState: MutableState<List<SubscriptionPlan>>,
    selectedPlanTypeState: MutableState<String>,
    agreedToTermsState: MutableState<Boolean>,
    userState: State<UserInfo?>,
    navController: NavHostController,
    discountCodeState: State<String?>,
    context: Context,
    paymentMethodState: MutableState<PaymentMethod>,
    successInfoState: MutableState<String?>
) {
    // Ignores taps while a payment is in flight or the initial data is still loading, so only one
    // order is created at a time.
    if (isPayingState.value || onLoadingChange.value) return
    val plan = plansState.value.find { it.planType == selectedPlanTypeState.value }
        ?: run {
            ToastManager.showToast("请选择会员套餐")
            return
        }
    if (!agreedToTermsState.value) {
        ToastManager.showToast("请先阅读并勾选会员服务协议")
        return
    }
    val user = userState.value ?: run {
        ToastManager.showToast("请先登录")
        navController.navigate(Routes.login(true))
        return
    }
    // The discount code is sent only for plans that accept one; otherwise the order goes out with
    // a null code.
    val discountCode = discountCodeState.value?.takeIf { plan.discountApplied }

    // Set before the coroutine starts so a second tap is rejected by the guard above, not after
    // the order request begins.
    isPayingState.value = true
    coroutineScope.launch {
        if (paymentMethodState.value == PaymentMethod.WECHAT) {
            when (WeChatPayManager.availability()) {
                WeChatAvailability.NOT_INSTALLED -> return@launch ToastManager.showToast("请先安装微信后再使用微信支付").also {
                    isPayingState.value = false
                }
                WeChatAvailability.UNSUPPORTED_VERSION -> return@launch ToastManager.showToast("请升级微信或使用支付宝").also {
                    isPayingState.value = false
                }
                WeChatAvailability.NOT_CONFIGURED -> return@launch ToastManager.showToast("微信支付配置尚未完成").also {
                    isPayingState.value = false
                }
                WeChatAvailability.AVAILABLE -> Unit
            }

            // Unlike Alipay, which sends only the user id, WeChat orders need a non-blank session
            // token.
            val sessionToken = user.token?.takeIf { it.isNotBlank() } ?: run {
                ToastManager.showToast("请重新登录后使用微信支付")
                navController.navigate(Routes.login(true))
                isPayingState.value = false
                return@launch
            }
            runCatching {
                AccountApi.createWechatPaymentOrder(
                    planType = plan.planType,
                    sessionToken = sessionToken,
                    discountCode = discountCode
                )
            }.onFailure { throwable ->
                if (throwable is ApiException && throwable.code == 401) {
                    UserManager.logout()
                    ToastManager.showToast("登录状态已过期，请重新登录")
                    navController.navigate(Routes.login(true))
                } else {
                    ToastManager.showToast(throwable.toUserMessage())
                }
            }.onSuccess { wechatOrder ->
                PendingWechatPaymentStore.save(wechatOrder.orderId, user.userId, plan.planType)
                // The pending record is saved before WeChat is launched and cleared again if the
                // launch fails. It therefore stays only for orders actually handed to WeChat.
                val wechatLaunchSuccess = WeChatPayManager.pay(wechatOrder.appPayParams)
                if (!wechatLaunchSuccess) {
                    PendingWechatPaymentStore.clear(wechatOrder.orderId)
                    ToastManager.showToast("无法拉起微信支付，请稍后重试")
                }
            }
            // The WeChat result is not awaited here; the paying flag is released as soon as WeChat
            // is launched or the order request fails.
            isPayingState.value = false
            return@launch
        }

        // Alipay needs an Activity, and the composition context is not guaranteed to be one.
        val activity = context as? Activity ?: run {
            ToastManager.showToast("支付环境异常")
            isPayingState.value = false
            return@launch
        }
        runCatching {
            val paymentOrder = AccountApi.createPaymentOrder(
                planType = plan.planType,
                userId = user.userId,
                discountCode = discountCode
            )
            val paymentResult = AlipayHelper.pay(activity, paymentOrder.orderInfo)
            // A missing resultStatus becomes an empty string, which falls through to the generic
            // failure branch.
            Triple(paymentOrder, paymentResult, paymentResult["resultStatus"].orEmpty())
        }.onFailure { throwable ->
            ToastManager.showToast(throwable.toUserMessage())
        }.onSuccess { (paymentOrder, paymentResult, resultStatus) ->
            when (resultStatus) {
                "9000" -> {
                    // Status 9000 from Alipay is not treated as paid on its own; success is shown
                    // only after the server confirms the order.
                    runCatching {
                        AccountApi.confirmPayment(
                            orderId = paymentOrder.orderId,
                            paymentResult = AlipayHelper.buildPaymentResult(paymentResult)
                        )
                    }.onFailure { throwable ->
                        ToastManager.showToast("支付确认失败：${throwable.toUserMessage()}")
                    }.onSuccess { confirmResponse ->
                        if (confirmResponse.status == "success") {
                            // The stored code is cleared only when the purchased plan actually
                            // used it.
                            if (plan.discountApplied) {
                                DiscountCodeManager.clear()
                            }
                            SubscriptionManager.refreshQuietly(user.userId)
                            successInfoState.value = planDisplayName(plan.planType)
                        } else {
                            ToastManager.showToast(confirmResponse.reason ?: "支付确认失败")
                        }
                    }
                }

                "6001" -> ToastManager.showToast("支付已取消")
                else -> ToastManager.showToast(paymentResult["memo"]?.takeIf { it.isNotBlank() } ?: "支付失败，请稍后重试")
            }
        }
        // Reached after every Alipay outcome, because runCatching absorbs failures from order
        // creation and payment.
        isPayingState.value = false
    }
}

/**
 * Unknown plan types fall back to the generic member label.
 */
private fun planDisplayName(planType: String): String {
    return when (planType) {
        "monthly" -> "月卡"
        "yearly" -> "年卡"
        else -> "会员"
    }
}
