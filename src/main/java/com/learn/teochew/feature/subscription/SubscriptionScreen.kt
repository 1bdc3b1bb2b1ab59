package com.learn.teochew.feature.subscription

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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavHostController

import com.learn.teochew.core.data.DiscountCodeManager
import com.learn.teochew.core.data.SubscriptionManager
import com.learn.teochew.core.data.UserManager
import com.learn.teochew.core.network.AccountApi
import com.learn.teochew.core.network.ApiException
import com.learn.teochew.core.network.SubscriptionPlan
import com.learn.teochew.core.network.toUserMessage
import com.learn.teochew.core.pay.AlipayManager
import com.learn.teochew.core.pay.PaymentMethod
import com.learn.teochew.core.pay.WeChatPayCallback
import com.learn.teochew.core.pay.WeChatPayManager
import com.learn.teochew.feature.account.AgreementCheckbox
import com.learn.teochew.ui.components.ToastManager
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.AppColors
import com.learn.teochew.ui.theme.LocalAppDarkTheme
import com.learn.teochew.ui.theme.appBackgroundBrush

import kotlinx.coroutines.launch

private val GoldColor = Color(0xFFF5A623)

/**
 * Fixed reviews, shown in list order under the user reviews heading.
 */
private val UserReviews = listOf(
    Review(
        "作者快更新啊啊啊啊，已开通终身会员",
        "顽皮和投诉没声音!还有其他的一些，希望解锁更多词汇和对话，比如运动，动物之类的，拜托了",
        "学员甲",
    ),
    Review(
        "很好用",
        "准备回老家工作，但是出门很多年了，不怎么会说了，感觉汕尾口音做的挺标准，很不错!!!",
        "学员乙",
    ),
    Review(
        "希望可以勤更新词库会一直支持",
        "多多更新内容",
        "学员丙",
    ),
    Review(
        "好评",
        "潮汕话内容很丰富，希望继续更新。",
        "学员丁",
    ),
)

@Composable
fun SubscriptionScreen(navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val userInfo by UserManager.userInfo.collectAsState()
    val status by SubscriptionManager.status.collectAsState()
    val activeDiscountCode by DiscountCodeManager.activeCode.collectAsState()
    var plans by remember { mutableStateOf<List<SubscriptionPlan>>(emptyList()) }
    var plansLoading by remember { mutableStateOf(true) }
    var plansError by remember { mutableStateOf(false) }
    // This is only the default before plans load. It is replaced if the loaded list has no
    // "yearly" plan.
    var selectedPlanType by remember { mutableStateOf("yearly") }
    var selectedPaymentMethod by remember { mutableStateOf(PaymentMethod.ALIPAY) }
    var wechatEnabled by remember { mutableStateOf(false) }
    var agreed by remember { mutableStateOf(false) }
    var paying by remember { mutableStateOf(false) }
    var successInfo by remember { mutableStateOf<String?>(null) }
    var redeemSuccessInfo by remember { mutableStateOf<String?>(null) }
    var showRedeemDialog by remember { mutableStateOf(false) }
    var discountCodeInput by remember { mutableStateOf("") }
    var codeValidating by remember { mutableStateOf(false) }
    var codeError by remember { mutableStateOf<String?>(null) }
    // Only changes to this value matter; it is used purely as an effect key.
    var retrySubscriptionPage by remember { mutableIntStateOf(0) }
    var closing by remember { mutableStateOf(false) }

    // This reruns whenever the retry counter is bumped or the active discount code changes. That
    // covers setting a code from the redeem dialog and clearing an expired one.
    LaunchedEffect(retrySubscriptionPage, activeDiscountCode) {
        plansLoading = true
        plansError = false
        runCatching {
            val loaded = AccountApi.getSubscriptionPlans()
            val withDiscount = activeDiscountCode
                ?.takeIf { it.isNotBlank() }
                ?.let { code ->
                    val payload = AccountApi.validateDiscountCode(code, userInfo?.token)
                    // If the payload has several entries with the same planType, the last one
                    // wins.
                    val discountedPlans = payload.plans.associateBy { it.planType }
                    loaded.map { plan ->
                        val discounted = discountedPlans[plan.planType]
                        // A plan is discounted only if the whole payload is valid and the server
                        // marked that plan's entry as discounted. Plans missing from payload.plans
                        // keep their base price.
                        if (payload.valid && discounted?.discountApplied == true) {
                            // Both price and discountPrice take the discounted amount, and
                            // originalPrice keeps the pre-discount amount.
                            plan.copy(
                                price = discounted.price,
                                originalPrice = discounted.originalPrice,
                                discountPrice = discounted.price,
                                discountApplied = true,
                                discountCode = payload.discountCode,
                            )
                        } else {
                            plan
                        }
                    }
                } ?: loaded
            withDiscount
        }.onSuccess { loadedPlans ->
            plans = loadedPlans
            // The current selection is kept if it still exists; otherwise the first plan is
            // selected. On an empty list the selection stays as it was, and purchase then shows
            // the "unavailable" toast.
            if (loadedPlans.isNotEmpty() && loadedPlans.none { it.planType == selectedPlanType }) {
                selectedPlanType = loadedPlans.first().planType
            }
        }.onFailure { error ->
            if (!activeDiscountCode.isNullOrBlank() && error is ApiException && error.code == 404) {
                DiscountCodeManager.clear()
                ToastManager.showToast("折扣码已失效，已恢复原价")
            } else {
                plansError = true
                ToastManager.showToast(error.toUserMessage())
            }
        }
        // This runs after both success and failure, so the spinner always ends once the request
        // finishes.
        plansLoading = false
        // The subscription status is refreshed after every plan load, but only when a user is
        // logged in.
        userInfo?.let { SubscriptionManager.refreshQuietly(it.userId) }
    }
    // This is keyed only on the retry counter, so a discount code change does not refetch the
    // payment channels.
    LaunchedEffect(retrySubscriptionPage) {
        val channels = runCatching { AccountApi.getPaymentChannels("2.9.0") }.getOrNull()
        // WeChat is offered only when the server lists an enabled "wechat" channel and
        // WeChatPayManager reports it is configured. A failed channel request gives null, which
        // means Alipay only.
        wechatEnabled = channels?.methods?.any { it.id == "wechat" && it.enabled } == true && WeChatPayManager.isConfigured()
        // This resets the choice so a WeChat selection cannot survive after the WeChat picker is
        // hidden.
        if (!wechatEnabled) selectedPaymentMethod = PaymentMethod.ALIPAY
    }

    fun redeemDiscountCode() {
        scope.launch {
            codeValidating = true
            codeError = null
            runCatching { AccountApi.validateDiscountCode(discountCodeInput, userInfo?.token) }
                .onSuccess { payload ->
                    if (payload.valid && payload.discountCode.isNotBlank()) {
                        // Setting the active code restarts the plan-loading effect, which then
                        // shows the discounted prices.
                        DiscountCodeManager.setActiveCode(payload.discountCode)
                        discountCodeInput = ""
                        showRedeemDialog = false
                        ToastManager.showToast("折扣码已应用")
                    } else {
                        // On an invalid code the dialog stays open and the input is kept, so the
                        // user can edit it.
                        codeError = "兑换码无效或已过期"
                    }
                }
                .onFailure { error ->
                    codeError = error.toUserMessage()
                }
            // This is cleared after either outcome, so the dialog can be dismissed and edited
            // again.
            codeValidating = false
        }
    }

    fun startSubscriptionPurchase() {
        // The user is copied into a local so the null check holds and the same token and userId
        // are used inside the coroutine.
        val currentUser = userInfo
        if (currentUser == null) {
            navController.navigate("login")
            return
        }
        // This repeats the button's enabled check, so a click during a reload cannot order a plan
        // from a stale list.
        if (plansLoading) return
        val plan = plans.firstOrNull { it.planType == selectedPlanType } ?: run {
            ToastManager.showToast("当前套餐暂不可用")
            return
        }
        // The login check and plan lookup run before the agreement check, so a guest is sent to
        // login even if the box is unticked.
        if (!agreed) {
            ToastManager.showToast("请先阅读并同意《会员服务协议》")
            return
        }
        scope.launch {
            paying = true
            runCatching {
                // The active discount code may be null here; it is sent as is.
                AccountApi.createSubscriptionOrder(currentUser.token, plan.planType, selectedPaymentMethod, activeDiscountCode)
            }
                .onSuccess { order ->
                    when (selectedPaymentMethod) {
                        PaymentMethod.ALIPAY -> {
                            val orderInfo = order.alipayOrderInfo
                            if (orderInfo.isNullOrBlank()) {
                                ToastManager.showToast("支付宝订单生成失败")
                            } else {
                                AlipayManager.pay(context, orderInfo)
                                // This refresh runs right after AlipayManager.pay returns, without
                                // waiting for a payment result.
                                SubscriptionManager.refreshQuietly(currentUser.userId)
                            }
                        }
                        PaymentMethod.WECHAT -> {
                            val payParams = order.wechatPayParams
                            // The WeChat outcome arrives later through WeChatPayManager.callbacks,
                            // not here.
                            if (payParams == null) ToastManager.showToast("当前微信订单暂不可用") else WeChatPayManager.pay(payParams)
                        }
                    }
                }
                .onFailure { err -> ToastManager.showToast(err.toUserMessage()) }
            // paying is cleared after the order step whatever happened. For WeChat the callback
            // collector also clears it.
            paying = false
        }
    }

    // 微信支付结果回调
    LaunchedEffect(userInfo?.userId) {
        // The collector restarts when the user id changes. The refresh on success reads whichever
        // user is current at that moment.
        WeChatPayManager.callbacks.collect { result ->
            paying = false
            when (result) {
                is WeChatPayCallback.Success -> {
                    successInfo = "微信支付成功，会员权益正在同步"
                    userInfo?.let { SubscriptionManager.refreshQuietly(it.userId) }
                }
                is WeChatPayCallback.Canceled -> ToastManager.showToast("微信支付已取消")
                is WeChatPayCallback.Failed -> ToastManager.showToast(result.message)
            }
        }
    }

    // 关闭订阅页面，避免重复触发返回
    fun closeSubscription() {
        // The guard stops a second tap or dismiss from popping a further screen off the back
        // stack. closing is never reset while this screen is shown.
        if (closing) return
        closing = true
        navController.popBackStack()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(appBackgroundBrush())
    ) {
        // Weight 1 lets this scrollable area take only the height left over, so the plan and
        // payment panel below stays pinned to the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .padding(horizontal = 20.dp)
        ) {
            Spacer(modifier = Modifier.height(12.dp))

            // 头部关闭按钮
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Close taps are ignored once closing has started.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(AdaptiveColors.getCardBackground())
                        .clickable(enabled = !closing, onClick = ::closeSubscription),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "关闭",
                        modifier = Modifier.size(20.dp),
                        tint = AdaptiveColors.getTextPrimary(),
                    )
                }
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = "兑换码",
                    modifier = Modifier
                        .clip(RoundedCornerShape(18.dp))
                        .background(AdaptiveColors.getCardBackground())
                        .clickable {
                            // Any error left from an earlier attempt is cleared before the dialog
                            // opens.
                            codeError = null
                            showRedeemDialog = true
                        }
                        .padding(horizontal = 16.dp, vertical = 9.dp),
                    color = AppColors.Primary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            // 标题
            Spacer(modifier = Modifier.height(28.dp))
            Icon(
                imageVector = Icons.Default.WorkspacePremium,
                contentDescription = null,
                modifier = Modifier
                    .size(60.dp)
                    .align(Alignment.CenterHorizontally),
                tint = AppColors.Primary,
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "解锁所有高级功能",
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                color = AdaptiveColors.getTextPrimary(),
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )

            // 功能权益
            Spacer(modifier = Modifier.height(36.dp))
            FeatureRow(Icons.AutoMirrored.Filled.MenuBook, "解锁所有潮汕话课程内容")
            FeatureRow(Icons.Default.Autorenew, "解锁潮汕话学习高级设置")
            FeatureRow(Icons.Default.Search, "解锁强大的搜索功能")
            FeatureRow(Icons.AutoMirrored.Filled.VolumeUp, "解锁所有潮汕发音")
            FeatureRow(Icons.Default.AutoAwesome, "无限制体验新功能")
            FeatureRow(Icons.Default.Block, "没有任何广告")

            status?.takeIf { it.isSubscribed() }?.let {
                Spacer(modifier = Modifier.height(12.dp))
                CurrentSubscriptionCard(
                    planType = status?.subscription?.planType ?: status?.userSubscriptionPlan.orEmpty(),
                    expireTime = status?.subscription?.expireTime,
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "当前为最低价，随功能增加，会员价格会随之上涨～",
                color = AdaptiveColors.getTextSecondary(),
                fontSize = 13.sp,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )

            // 用户评价
            Spacer(modifier = Modifier.height(20.dp))
            Text(
                text = "用户评价",
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                color = AdaptiveColors.getTextPrimary(),
            )
            Spacer(modifier = Modifier.height(16.dp))

            UserReviews.forEach { review ->
                ReviewCard(review)
                Spacer(modifier = Modifier.height(16.dp))
            }

            Spacer(modifier = Modifier.height(16.dp))
        }

        // 底部套餐与支付区域
        val panelColor = if (LocalAppDarkTheme.current) AppColors.CardDark else Color.White
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(16.dp, RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(panelColor)
                .padding(horizontal = 16.dp)
                .padding(top = 16.dp)
                .navigationBarsPadding()
        ) {
            // Loading, error and the plan list are mutually exclusive, and loading takes priority.
            if (plansLoading) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(160.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = AppColors.Primary)
                }
            } else if (plansError) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 40.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "套餐加载失败",
                        color = AdaptiveColors.getTextSecondary(),
                        fontSize = 15.sp,
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = "点击重试",
                        modifier = Modifier.clickable { retrySubscriptionPage++ },
                        color = AppColors.Primary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            } else {
                if (!activeDiscountCode.isNullOrBlank()) {
                    Text(
                        text = "已使用折扣码：$activeDiscountCode",
                        modifier = Modifier.padding(bottom = 10.dp),
                        color = AppColors.Primary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                plans.forEach { plan ->
                    PlanCard(plan, plan.planType == selectedPlanType) { selectedPlanType = plan.planType }
                    Spacer(modifier = Modifier.height(10.dp))
                }
            }

            // Without WeChat no picker is shown, and the purchase uses selectedPaymentMethod,
            // which is then always ALIPAY.
            if (wechatEnabled) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "支付方式",
                    color = AdaptiveColors.getTextPrimary(),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(modifier = Modifier.height(8.dp))
                Row(modifier = Modifier.fillMaxWidth()) {
                    PaymentMethodCard(
                        PaymentMethod.ALIPAY,
                        selectedPaymentMethod == PaymentMethod.ALIPAY,
                        Modifier.weight(1f),
                    ) { selectedPaymentMethod = PaymentMethod.ALIPAY }
                    Spacer(modifier = Modifier.size(10.dp))
                    PaymentMethodCard(
                        PaymentMethod.WECHAT,
                        selectedPaymentMethod == PaymentMethod.WECHAT,
                        Modifier.weight(1f),
                    ) { selectedPaymentMethod = PaymentMethod.WECHAT }
                }
                Spacer(modifier = Modifier.height(12.dp))
            }

            // 会员服务协议
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AgreementCheckbox(agreed) { agreed = it }
                Spacer(modifier = Modifier.size(8.dp))
                Text(
                    text = "我已阅读并同意",
                    color = AdaptiveColors.getTextSecondary(),
                    fontSize = 13.sp,
                )
                Text(
                    text = "《会员服务协议》",
                    modifier = Modifier.clickable { navController.navigate("membership_agreement") },
                    color = AppColors.Primary,
                    fontSize = 13.sp,
                )
            }
            Spacer(modifier = Modifier.height(12.dp))

            // 订阅按钮
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .clip(RoundedCornerShape(27.dp))
                    .background(Brush.horizontalGradient(listOf(AppColors.Primary, Color(0xFF7B8CFF))))
                    .clickable(enabled = !paying && !plansLoading) { startSubscriptionPurchase() },
                contentAlignment = Alignment.Center
            ) {
                if (paying) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "立即订阅",
                            color = Color.White,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(modifier = Modifier.size(6.dp))
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = Color.White,
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
        }
    }

    // 兑换码弹窗
    if (showRedeemDialog) {
        Dialog(
            onDismissRequest = {
                if (!codeValidating) {
                    showRedeemDialog = false
                    codeError = null
                }
            },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 28.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(AdaptiveColors.getCardBackground())
                    .padding(20.dp)
            ) {
                Text(
                    text = "兑换码",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = AdaptiveColors.getTextPrimary(),
                )
                Spacer(modifier = Modifier.height(16.dp))
                OutlinedTextField(
                    value = discountCodeInput,
                    onValueChange = {
                        discountCodeInput = it
                        codeError = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !codeValidating,
                    singleLine = true,
                    placeholder = { Text(text = "请输入兑换码") },
                )
                codeError?.let { error ->
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = error,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 13.sp,
                    )
                }
                Spacer(modifier = Modifier.height(20.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TextButton(
                        onClick = {
                            showRedeemDialog = false
                            codeError = null
                        },
                        enabled = !codeValidating,
                    ) {
                        Text(text = "取消")
                    }
                    TextButton(
                        onClick = {
                            if (userInfo == null) {
                                showRedeemDialog = false
                                navController.navigate("login")
                            } else {
                                redeemDiscountCode()
                            }
                        },
                        enabled = !codeValidating && discountCodeInput.isNotBlank(),
                    ) {
                        if (codeValidating) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = AppColors.Primary,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Text(text = "兑换")
                        }
                    }
                }
            }
        }
    }

    // 兑换成功后关闭订阅页
    redeemSuccessInfo?.let { message ->
        AlertDialog(
            onDismissRequest = {
                redeemSuccessInfo = null
                closeSubscription()
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        redeemSuccessInfo = null
                        closeSubscription()
                    }
                ) {
                    Text(text = "确定")
                }
            },
            icon = {
                Icon(
                    imageVector = Icons.Default.WorkspacePremium,
                    contentDescription = null,
                    tint = AppColors.Primary,
                )
            },
            title = { Text(text = "兑换成功") },
            text = { Text(text = message) },
        )
    }

    // 支付成功提示
    successInfo?.let { message ->
        AlertDialog(
            onDismissRequest = { successInfo = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        successInfo = null
                        navController.popBackStack()
                    }
                ) {
                    Text(text = "确定")
                }
            },
            icon = {
                Icon(
                    imageVector = Icons.Default.WorkspacePremium,
                    contentDescription = null,
                    tint = AppColors.Primary,
                )
            },
            title = { Text(text = "订阅成功") },
            text = { Text(text = message) },
        )
    }
}
