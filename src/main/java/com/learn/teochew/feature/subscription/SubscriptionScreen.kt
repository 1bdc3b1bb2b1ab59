/*
 * Builds the membership purchase screen: a scrolling list of benefits, current membership and
 * reviews above a fixed bottom panel with plan cards, payment method choice, agreement checkbox
 * and subscribe button, plus redeem-code and success dialogs. SubscriptionScreen keeps its UI
 * state in remembered MutableState holders and passes the holders themselves to top-level
 * functions such as handlePurchase, submitRedeemCode and PaymentCallbackCollector, which write
 * results back from coroutines. Plans come from AccountApi and, while DiscountCodeManager holds a
 * code, are re-priced from the server's validation of that code. Alipay payments are confirmed
 * with the server as soon as the SDK returns. WeChat payments are stored as pending and settled
 * when a WeChat callback triggers reconcileWechatPayment. A purchase or redemption that succeeds
 * sets a plan display name, and that non-null value opens the matching success dialog.
 */
package com.learn.teochew.feature.subscription

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.composableLambdaInstance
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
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
import com.learn.teochew.core.network.SubscriptionStatus
import com.learn.teochew.core.network.UserInfo
import com.learn.teochew.core.network.toUserMessage
import com.learn.teochew.core.pay.AlipayHelper
import com.learn.teochew.core.pay.PaymentMethod
import com.learn.teochew.core.pay.PendingWechatPayment
import com.learn.teochew.core.pay.PendingWechatPaymentStore
import com.learn.teochew.core.pay.WeChatAvailability
import com.learn.teochew.core.pay.WeChatPayCallback
import com.learn.teochew.core.pay.WeChatPayManager
import com.learn.teochew.core.pay.WechatPaymentReconcileResult
import com.learn.teochew.core.pay.WechatPaymentReconciler
import com.learn.teochew.feature.account.AgreementCheckbox
import com.learn.teochew.navigation.Routes
import com.learn.teochew.ui.components.AssetImage
import com.learn.teochew.ui.components.ToastManager
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.AppColors
import com.learn.teochew.ui.theme.LocalAppDarkTheme
import com.learn.teochew.ui.theme.appBackgroundBrush
import com.learn.teochew.ui.theme.cardStyle
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel

// Tint of the rating stars on review cards, the current-membership icon and the lifetime plan.
private val GoldColor = Color(0xFFF5A623)

/**
 * One testimonial drawn by ReviewCard; stars is the number of star icons in its header, 5 unless
 * given.
 */
private data class Review(val title: String, val body: String, val author: String, val stars: Int = 5)

/**
 * Fixed testimonials shown in this order under the reviews heading; none of them passes stars, so
 * each card shows five stars.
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

/**
 * Composable for the subscription route. navController is used to leave the screen, open the login
 * and agreement routes, and go to MAIN after a paid purchase.
 */
@Composable
fun SubscriptionScreen(navController: NavHostController) {
    // Passed to handlePurchase, where the Alipay path needs it to be an Activity; any other
    // Context stops that path with a toast.
    val context = LocalContext.current
    // Scope bound to this composition; purchase and redeem coroutines launched on it are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // The states that the purchase, redeem and WeChat helpers below write are kept as holders.
    val userInfoState = UserManager.userInfo.collectAsState()
    val userInfo by userInfoState
    // Read only by the current-membership card; refreshQuietly after plan loading, purchases and
    // redemptions updates it.
    val status by SubscriptionManager.status.collectAsState()
    val activeDiscountCodeState = DiscountCodeManager.activeCode.collectAsState()
    val activeDiscountCode by activeDiscountCodeState
    // Starts empty and is filled by the loading effect, possibly with discounted prices.
    // handlePurchase and reconcileWechatPayment read it through the holder to find the chosen or
    // bought plan.
    val plansState = remember { mutableStateOf<List<SubscriptionPlan>>(emptyList()) }
    var plans by plansState
    // Starts true, so the first frame shows the panel spinner and the subscribe button is disabled
    // until the first load ends.
    val plansLoadingState = remember { mutableStateOf(true) }
    var plansLoading by plansLoadingState
    var plansError by remember { mutableStateOf(false) }
    // Defaults to "yearly"; the loading effect replaces it with the first loaded plan's type when
    // no loaded plan has that type.
    val selectedPlanTypeState = remember { mutableStateOf("yearly") }
    var selectedPlanType by selectedPlanTypeState
    // Defaults to Alipay; the WeChat card is only offered, and so only selectable, when the
    // channel effect sets wechatEnabled.
    val selectedPaymentMethodState = remember { mutableStateOf(PaymentMethod.ALIPAY) }
    var selectedPaymentMethod by selectedPaymentMethodState
    var wechatEnabled by remember { mutableStateOf(false) }
    val agreedState = remember { mutableStateOf(false) }
    var agreed by agreedState
    // True while an order is being created or a WeChat result reconciled; it disables the
    // subscribe button and swaps its label for a spinner.
    val payingState = remember { mutableStateOf(false) }
    val paying by payingState
    // Holds the display name of a plan just bought; any non-null value shows
    // SubscriptionSuccessDialog.
    val successInfoState = remember { mutableStateOf<String?>(null) }
    var successInfo by successInfoState
    // Written by submitRedeemCode after a membership code activates; non-null shows the
    // redeem-success dialog, which closes this screen.
    val redeemSuccessState = remember { mutableStateOf<String?>(null) }
    val redeemSuccessInfo by redeemSuccessState
    val showRedeemDialogState = remember { mutableStateOf(false) }
    var showRedeemDialog by showRedeemDialogState
    // Text of the redeem dialog; submitRedeemCode clears it only on success, so after an error the
    // user can correct what they typed.
    val discountCodeInputState = remember { mutableStateOf("") }
    var discountCodeInput by discountCodeInputState
    val codeValidatingState = remember { mutableStateOf(false) }
    val codeValidating by codeValidatingState
    val codeErrorState = remember { mutableStateOf<String?>(null) }
    var codeError by codeErrorState
    // Key of both LaunchedEffects below; the retry link increments it, which restarts plan loading
    // and the payment channel lookup.
    var retrySubscriptionPage by remember { mutableIntStateOf(0) }
    // Becomes true once the screen starts closing; it disables the close button and makes later
    // close calls return early.
    val closingState = remember { mutableStateOf(false) }
    var closing by closingState

    // Re-runs when the retry counter or the stored discount code changes, for example after a
    // redeem saves a code or a paid purchase clears it. A restart cancels the load still running.
    LaunchedEffect(retrySubscriptionPage, activeDiscountCode) {
        plansLoading = true
        plansError = false
        // Plan fetch and discount validation share one runCatching, so a failure in either goes to
        // onFailure and no partly priced list is stored.
        runCatching {
            val loaded = AccountApi.getSubscriptionPlans()
            // Worked case: loaded monthly and yearly, and the code's payload is valid with only
            // yearly marked discounted; yearly is copied with the discounted prices, monthly is
            // kept as loaded. A null or blank code returns the loaded list untouched.
            activeDiscountCode
                ?.takeIf { it.isNotBlank() }
                ?.let { code ->
                    val payload = AccountApi.validateDiscountCode(code, userInfo?.token)
                    // associateBy keys the discounted entries by planType; if two entries share a
                    // type, the later one wins.
                    val discountedPlans = payload.plans.associateBy { it.planType }
                    loaded.map { plan ->
                        val discounted = discountedPlans[plan.planType]
                        // A plan is re-priced only when the whole payload is valid and this type's
                        // entry reports discountApplied; price and discountPrice both take the
                        // discounted price, and originalPrice takes the server's original.
                        if (payload.valid && discounted?.discountApplied == true) {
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
        }.onSuccess { loadedPlans ->
            plans = loadedPlans
            // The current selection is kept if it still exists; otherwise the first plan is
            // selected. On an empty list the selection stays as it was, and purchase then asks
            // for a plan.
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
        // runCatching does not rethrow, so this runs after success and failure alike and the
        // spinner always ends.
        plansLoading = false
        // Refreshes membership status after each load when signed in, so the current-membership
        // card follows the server.
        userInfo?.let { SubscriptionManager.refreshQuietly(it.userId) }
    }
    // Keyed only on the retry counter, so channels are looked up on entry and again on each retry,
    // not when the discount code changes.
    LaunchedEffect(retrySubscriptionPage) {
        // A failed lookup gives null, which is handled the same as a server that lists no WeChat
        // channel.
        val channels = runCatching { AccountApi.getPaymentChannels("2.9.0") }.getOrNull()
        // WeChat is offered only when the server lists an enabled method with id "wechat" and
        // WeChatPayManager also reports it is configured.
        wechatEnabled = channels?.methods?.any { it.id == "wechat" && it.enabled } == true && WeChatPayManager.isConfigured()
        // Resets the choice so a WeChat selection cannot stay active while its card is hidden.
        if (!wechatEnabled) selectedPaymentMethod = PaymentMethod.ALIPAY
    }

    // 微信支付结果回调
    LaunchedEffect(userInfo?.userId) {
        // Collects WeChat results for as long as this user id is current; a change of user
        // restarts collection with a new collector. The collector holds the state holders rather
        // than their values, so it sees later plan lists and sign-outs.
        WeChatPayManager.callbacks.collect(
            PaymentCallbackCollector(userInfoState, payingState, navController, plansState, successInfoState)
        )
    }

    // 关闭订阅页面，避免重复触发返回
    fun closeSubscription() {
        // The flag is set before popping, so a second tap that arrives before recomposition
        // returns here instead of popping another entry.
        if (closing) return
        closing = true
        navController.popBackStack()
    }

    // The scrolling area takes weight 1, so the plan and payment panel below it stays pinned to
    // the bottom while the content scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(appBackgroundBrush())
    ) {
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
                // Disabled once closing starts, which keeps repeated taps from reaching
                // closeSubscription.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(AdaptiveColors.cardBackground)
                        .clickable(enabled = !closing, onClick = ::closeSubscription),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "关闭",
                        modifier = Modifier.size(20.dp),
                        tint = AdaptiveColors.textPrimary,
                    )
                }
                Spacer(modifier = Modifier.weight(1f))
                // Opening the dialog clears the last error but keeps any code typed earlier.
                Text(
                    text = "兑换码",
                    modifier = Modifier
                        .clip(RoundedCornerShape(18.dp))
                        .background(AdaptiveColors.cardBackground)
                        .clickable {
                            codeError = null
                            showRedeemDialog = true
                        }
                        .padding(horizontal = 16.dp, vertical = 9.dp),
                    color = AppColors.primary,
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
                tint = AppColors.primary,
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "解锁所有高级功能",
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                color = AdaptiveColors.textPrimary,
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

            // Shown only when the status says subscribed. The plan type comes from the
            // subscription record, then userSubscriptionPlan, then an empty string, which
            // planDisplayName returns unchanged.
            status?.takeIf { it.isSubscribed }?.let {
                Spacer(modifier = Modifier.height(12.dp))
                CurrentSubscriptionCard(
                    planType = status?.subscription?.planType ?: status?.userSubscriptionPlan.orEmpty(),
                    expireTime = status?.subscription?.expireTime,
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "当前为最低价，随功能增加，会员价格会随之上涨～",
                color = AdaptiveColors.textSecondary,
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
                color = AdaptiveColors.textPrimary,
            )
            Spacer(modifier = Modifier.height(16.dp))

            // Each review is followed by a 16dp gap, so the trailing spacer below adds to the last
            // one.
            UserReviews.forEach { review ->
                ReviewCard(review)
                Spacer(modifier = Modifier.height(16.dp))
            }

            Spacer(modifier = Modifier.height(16.dp))
        }

        // 底部套餐与支付区域
        val panelColor = if (LocalAppDarkTheme.current) AppColors.cardDark else Color.White
        // Bottom panel with rounded top corners; navigationBarsPadding keeps the subscribe button
        // above the system navigation bar.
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
            // Exactly one of spinner, retry panel or plan list is shown. Loading takes priority,
            // and the effect clears plansError at each start, so a retry shows the spinner rather
            // than the old error.
            if (plansLoading) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(160.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = AppColors.primary)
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
                        color = AdaptiveColors.textSecondary,
                        fontSize = 15.sp,
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // Incrementing the counter restarts both effects: plans and payment channels
                    // are fetched again.
                    Text(
                        text = "点击重试",
                        modifier = Modifier.clickable { retrySubscriptionPage++ },
                        color = AppColors.primary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            } else {
                // Shown whenever a code is stored, even when the server marked no plan as
                // discounted.
                if (!activeDiscountCode.isNullOrBlank()) {
                    Text(
                        text = "已使用折扣码：$activeDiscountCode",
                        modifier = Modifier.padding(bottom = 10.dp),
                        color = AppColors.primary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // Selection is matched by planType, so a card is highlighted whenever its type
                // equals selectedPlanType.
                plans.forEach { plan ->
                    PlanCard(plan, plan.planType == selectedPlanType) { selectedPlanType = plan.planType }
                    Spacer(modifier = Modifier.height(10.dp))
                }
            }

            // When WeChat is not offered, the row is hidden and purchases use Alipay, which the
            // channel effect has already selected.
            if (wechatEnabled) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "支付方式",
                    color = AdaptiveColors.textPrimary,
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
                // Agreement is held only in this composition and starts unchecked on every visit;
                // handlePurchase refuses to continue until it is checked.
                AgreementCheckbox(agreed) { agreed = it }
                Spacer(modifier = Modifier.size(8.dp))
                Text(
                    text = "我已阅读并同意",
                    color = AdaptiveColors.textSecondary,
                    fontSize = 13.sp,
                )
                // Navigates forward, so this screen stays on the back stack and the user returns
                // to it from the agreement.
                Text(
                    text = "《会员服务协议》",
                    modifier = Modifier.clickable { navController.navigate(Routes.MEMBERSHIP_AGREEMENT) },
                    color = AppColors.primary,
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
                    .background(Brush.horizontalGradient(listOf(AppColors.primary, Color(0xFF7B8CFF))))
                    .clickable(enabled = !paying && !plansLoading) {
                        // Receives the state holders rather than values, so the launched coroutine
                        // writes paying, successInfo and other results into the screen's live
                        // state.
                        handlePurchase(
                            scope, payingState, plansLoadingState, plansState, selectedPlanTypeState, agreedState,
                            userInfoState, navController, activeDiscountCodeState, context, selectedPaymentMethodState,
                            successInfoState,
                        )
                    },
                contentAlignment = Alignment.Center
            ) {
                // paying is also set while a WeChat result is reconciled, so the spinner can
                // appear after the user returns from WeChat.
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
        // Back and outside taps are ignored while a code is being validated, so the dialog stays
        // up until the request ends.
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
                    .background(AdaptiveColors.cardBackground)
                    .padding(20.dp)
            ) {
                Text(
                    text = "兑换码",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = AdaptiveColors.textPrimary,
                )
                Spacer(modifier = Modifier.height(16.dp))
                // Text is kept as typed; submitRedeemCode trims and uppercases it before checking
                // the format.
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
                // Shows the format, login or server message written by submitRedeemCode.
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
                    // Disabled for blank input and while validating; onRedeemClick passes the
                    // holders on to submitRedeemCode.
                    TextButton(
                        onClick = {
                            onRedeemClick(
                                navController, scope, discountCodeInputState, showRedeemDialogState, codeErrorState,
                                codeValidatingState, userInfoState, redeemSuccessState,
                            )
                        },
                        enabled = !codeValidating && discountCodeInput.isNotBlank(),
                    ) {
                        // codeValidating is the holder that submitRedeemCode sets to true before
                        // its request and back to false when the request ends.
                        if (codeValidating) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = AppColors.primary,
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
            onDismissRequest = { onSuccessDialogDismiss(redeemSuccessState, navController, closingState) },
            confirmButton = { CloseSuccessButton(navController, redeemSuccessState, closingState) },
            icon = {
                Icon(
                    imageVector = Icons.Default.WorkspacePremium,
                    contentDescription = null,
                    tint = AppColors.primary,
                )
            },
            title = { Text(text = "兑换成功") },
            text = { SuccessText(message) },
        )
    }

    // 支付成功提示
    successInfo?.let { planName ->
        SubscriptionSuccessDialog(
            planName = planName,
            onConfirm = {
                successInfo = null
                navController.navigate(Routes.MAIN) {
                    // Keeps MAIN on the back stack, and launchSingleTop avoids stacking a second
                    // copy of the target.
                    popUpTo(Routes.MAIN) { inclusive = false }
                    launchSingleTop = true
                }
            }
        )
    }
}

// Shown once the server has confirmed a purchase; planName is the bought plan's display name.
@Composable
private fun SubscriptionSuccessDialog(planName: String, onConfirm: () -> Unit) {
    // Outside taps and the button both run onConfirm, so any dismissal clears successInfo and
    // navigates to MAIN.
    AlertDialog(
        onDismissRequest = onConfirm,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(text = "确定")
            }
        },
        icon = {
            Icon(
                imageVector = Icons.Default.WorkspacePremium,
                contentDescription = null,
                tint = AppColors.primary,
            )
        },
        title = { Text(text = "订阅成功") },
        text = { SuccessMessage(planName) },
    )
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
    // Repeats the button's enabled check, because a tap can be handled before recomposition
    // disables the button.
    if (isPayingState.value || onLoadingChange.value) return
    // Looks the plan up by selectedPlanType; an empty list or a type that is no longer loaded ends
    // with a toast asking the user to choose a plan.
    val plan = plansState.value.find { it.planType == selectedPlanTypeState.value }
        ?: run {
            ToastManager.showToast("请选择会员套餐")
            return
        }
    if (!agreedToTermsState.value) {
        ToastManager.showToast("请先阅读并勾选会员服务协议")
        return
    }
    // Without a signed-in user, opens login and does not start any payment.
    val user = userState.value ?: run {
        ToastManager.showToast("请先登录")
        navController.navigate(Routes.login(true))
        return
    }
    // The stored code is sent only when the chosen plan was re-priced with it; for example, with a
    // code stored but only yearly discounted, buying monthly sends null.
    val discountCode = discountCodeState.value?.takeIf { plan.discountApplied }

    // Set before launching, so a second tap before the coroutine starts is already blocked by the
    // guard above.
    isPayingState.value = true
    coroutineScope.launch {
        if (paymentMethodState.value == PaymentMethod.WECHAT) {
            // Each unavailable case shows a toast and clears paying inside also before
            // return@launch, so the button becomes usable again.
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

            // The WeChat order is created with the session token, so a missing or blank token
            // sends the user to login; the Alipay path below uses userId instead.
            val sessionToken = user.token?.takeIf { it.isNotBlank() } ?: run {
                ToastManager.showToast("请重新登录后使用微信支付")
                navController.navigate(Routes.login(true))
                isPayingState.value = false
                return@launch
            }
            // A 401 is handled as an expired session: the user is logged out and sent to login.
            // Other errors show their message.
            runCatching {
                AccountApi.createWechatPaymentOrder(
                    planType = plan.planType,
                    token = sessionToken,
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
                // pay only reports whether WeChat could be opened; the payment result arrives
                // later through WeChatPayManager.callbacks.
                val wechatLaunchSuccess = WeChatPayManager.pay(wechatOrder.appPayParams)
                if (!wechatLaunchSuccess) {
                    PendingWechatPaymentStore.clear(wechatOrder.orderId)
                    ToastManager.showToast("无法拉起微信支付，请稍后重试")
                }
            }
            // paying is cleared once WeChat has been opened, not when payment ends;
            // PaymentCallbackCollector sets it again while it reconciles.
            isPayingState.value = false
            return@launch
        }

        // The Alipay SDK call needs an Activity; any other Context ends with a toast and paying
        // cleared.
        val activity = context as? Activity ?: run {
            ToastManager.showToast("支付环境异常")
            isPayingState.value = false
            return@launch
        }
        // Order creation and the SDK call share one runCatching; a missing "resultStatus" becomes
        // an empty string and falls to the generic failure branch.
        runCatching {
            val paymentOrder = AccountApi.createPaymentOrder(
                planType = plan.planType,
                userId = user.userId,
                discountCode = discountCode
            )
            val paymentResult = AlipayHelper.pay(activity, paymentOrder.orderInfo)
            Triple(paymentOrder, paymentResult, paymentResult["resultStatus"].orEmpty())
        }.onFailure { throwable ->
            ToastManager.showToast(throwable.toUserMessage())
        }.onSuccess { (paymentOrder, paymentResult, resultStatus) ->
            when (resultStatus) {
                "9000" -> {
                    // "9000" is the status this code treats as paid. The SDK result is still sent
                    // to the server, and only a confirm status of "success" counts as a purchase;
                    // anything else shows the server's reason.
                    runCatching {
                        AccountApi.confirmPayment(
                            orderId = paymentOrder.orderId,
                            paymentResult = AlipayHelper.buildPaymentResult(paymentResult)
                        )
                    }.onFailure { throwable ->
                        ToastManager.showToast("支付确认失败：${throwable.toUserMessage()}")
                    }.onSuccess { confirmResponse ->
                        if (confirmResponse.status == "success") {
                            // Clearing the stored code restarts the loading effect, so later
                            // prices shown are undiscounted.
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
        // Runs after every Alipay outcome because all failures above are caught, so the button is
        // always re-enabled.
        isPayingState.value = false
    }
}

/**
 * Checks the code format and login, then asks the server what the code grants: a membership, which
 * activates at once, or a discount kept for the next purchase. All results are written into the
 * passed-in holders.
 */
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
    // A request already running makes further submits return without doing anything.
    if (redeeming.value) return

    // Worked cases: " ab-12 " becomes "AB-12" and passes the 4–32 check of letters, digits, hyphen
    // and underscore; "abc" becomes "ABC", is only 3 characters long and shows the format error.
    val code = redeemCodeInput.value.trim().uppercase()
    if (!code.matches(Regex("^[A-Z0-9_-]{4,32}$"))) {
        redeemError.value = "请输入 4–32 位字母、数字、横线或下划线"
        return
    }
    // A token is needed for the server call, so a signed-out user, or one without a token, gets
    // the dialog closed and is sent to login.
    val user = userInfo.value
    val token = user?.token?.takeIf { it.isNotBlank() }
    if (user == null || token == null) {
        showRedeemDialog.value = false
        ToastManager.showToast("请先登录后使用兑换码")
        controller.navigate(Routes.login(true))
        return
    }

    // Error is cleared while the request runs, so an old message does not sit beside the spinner.
    redeeming.value = true
    redeemError.value = null
    scope.launch {
        // One endpoint serves both kinds of code; benefitType and the flags on the result decide
        // which branch applies.
        runCatching { AccountApi.validateDiscountCode(code, token) }
                .onSuccess { result ->
                    if (result.benefitType == "membership") {
                        // A membership code succeeds only when the server says it activated and
                        // names a plan type; success clears any stored discount, closes the dialog
                        // and opens the redeem-success dialog.
                        val activatedPlan = result.planType
                        if (result.membershipActivated && !activatedPlan.isNullOrBlank()) {
                            DiscountCodeManager.clear()
                            showRedeemDialog.value = false
                            redeemCodeInput.value = ""
                            SubscriptionManager.refreshQuietly(user.userId)
                            redemptionSuccessInfo.value = planDisplayName(activatedPlan)
                        } else {
                            redeemError.value = "会员兑换失败，请稍后重试"
                        }
                    } else if (result.valid && result.plans.any { it.discountApplied }) {
                        // Keep the code so that the discount is applied at purchase.
                        DiscountCodeManager.save(result.discountCode)
                        // Saving the code above changes activeDiscountCode, which restarts plan
                        // loading so the cards show the discounted prices.
                        showRedeemDialog.value = false
                        redeemCodeInput.value = ""
                        ToastManager.showToast("优惠已生效，购买时将自动使用")
                    } else {
                        // A valid response with no plan marked discounted is shown as an error in
                        // the dialog, and nothing is saved.
                        redeemError.value = "该活动暂未配置折扣价格"
                    }
                }
                .onFailure { err ->
                    if (err is ApiException && err.code == 401) {
                        // A 401 is handled as an expired session: dialog closed, user logged out
                        // and sent to login.
                        showRedeemDialog.value = false
                        UserManager.logout()
                        ToastManager.showToast("登录状态已过期，请重新登录")
                        controller.navigate(Routes.login(true))
                    } else {
                        redeemError.value = err.toUserMessage()
                    }
                }
        // Reset after both success and failure, which re-enables the input and both dialog
        // buttons.
        redeeming.value = false
    }
}

/**
 * Thin readers and writers over state holders; each reads or assigns value directly, with no
 * checks or side effects.
 */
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

/**
 * MutableIntState holds an unboxed Int, read and written through intValue.
 */
private fun selectedIndex(state: MutableIntState): Int = state.intValue

private fun isClosing(state: MutableState<Boolean>): Boolean = state.value

private fun setClosing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Guards against popping the back stack twice when close is triggered repeatedly.
private fun closeSubscription(navController: NavHostController, closingState: MutableState<Boolean>) {
    // Same guard as the local closeSubscription in SubscriptionScreen, here through the shared
    // closing holder.
    if (isClosing(closingState)) return
    setClosing(closingState, true)
    // With inclusive true, pops the entry with route "subscription" together with every entry
    // above it.
    navController.popBackStack("subscription", true)
}

/**
 * Asks the server, through WechatPaymentReconciler, how a pending WeChat order ended and updates
 * the screen to match; attempts is passed on, and notifyOnPending decides whether an unconfirmed
 * result shows a toast. Returns the reconciler's result so the caller can add its own message.
 */
internal suspend fun reconcileWechatPayment(
    navController: NavHostController,
    userInfo: State<UserInfo?>,
    plans: MutableState<List<SubscriptionPlan>>,
    successInfo: MutableState<String?>,
    paying: MutableState<Boolean>,
    pendingPayment: PendingWechatPayment,
    attempts: Int,
    notifyOnPending: Boolean
): WechatPaymentReconcileResult {
    // Returns before try when nobody is signed in, so the server is not contacted.
    val currentUser = readUserInfo(userInfo) ?: return WechatPaymentReconcileResult.NoPendingOrder
    try {
        // Exceptions from the reconciler are not caught here; they reach the collector after
        // finally has run.
        val reconcileResult = WechatPaymentReconciler.reconcileForUser(currentUser, attempts, pendingPayment)

        when (reconcileResult) {
            is WechatPaymentReconcileResult.Success -> {
                // The server's plan type is preferred; the pending record's type is the fallback
                // when the server sends none.
                val purchasedPlanType = reconcileResult.planType ?: pendingPayment.planType
                // The plan is looked up only to learn whether a discount was used; a type that is
                // not in the current list clears nothing.
                val purchasedPlan = plansOf(plans).find { it.planType == purchasedPlanType }
                if (purchasedPlan?.discountApplied == true) {
                    DiscountCodeManager.clear()
                }
                // A non-null successInfo opens SubscriptionSuccessDialog in the screen.
                setPlanName(successInfo, planDisplayName(purchasedPlanType))
            }

            WechatPaymentReconcileResult.Closed -> {
                ToastManager.showToast("微信支付未完成")
            }

            is WechatPaymentReconcileResult.Error -> {
                // A 401 is handled as an expired session: user logged out and sent to login.
                if (reconcileResult.cause is ApiException && reconcileResult.cause.code == 401) {
                    UserManager.logout()
                    ToastManager.showToast("登录状态已过期，请重新登录")
                    navController.navigate(Routes.login(true))
                } else if (notifyOnPending) {
                    // Other errors are reported like an unconfirmed payment, and only when
                    // notifyOnPending is set.
                    ToastManager.showToast("支付结果确认中，请稍后查看会员状态", 3500L)
                }
            }

            // Not confirmed yet: the toast is shown for 3500 ms when notifyOnPending is set,
            // otherwise nothing is shown here.
            WechatPaymentReconcileResult.Pending -> {
                if (notifyOnPending) {
                    ToastManager.showToast("支付结果确认中，请稍后查看会员状态", 3500L)
                }
            }

            // Expired and NoPendingOrder are silent here.
            WechatPaymentReconcileResult.Expired,
            WechatPaymentReconcileResult.NoPendingOrder -> Unit
        }

        // Returns the unchanged result so the collector can react to Pending and Error.
        return reconcileResult
    } finally {
        // Runs whether the reconciler returns or throws, so paying is cleared and the subscribe
        // button comes back.
        setReconciling(paying, false)
    }
}

/**
 * Receives WeChat payment callbacks for the screen and reconciles each with the server. The
 * holders it keeps let it read the current user and plans, and write paying and successInfo.
 */
private class PaymentCallbackCollector(
    private val userInfo: State<UserInfo?>,
    private val paying: MutableState<Boolean>,
    private val navController: NavHostController,
    private val plans: MutableState<List<SubscriptionPlan>>,
    private val successInfo: MutableState<String?>
) : FlowCollector<WeChatPayCallback> {
    override suspend fun emit(value: WeChatPayCallback) {
        // Callbacks are ignored when nobody is signed in or when no pending order is stored for
        // that user, so a callback for another account or a finished order does nothing.
        val currentUserId = userInfo.value?.userId ?: return
        // The pending record is read, not removed, here.
        val pendingPayment = PendingWechatPaymentStore.getForUser(currentUserId) ?: return
        // Every branch reconciles with the server instead of trusting errCode. Only 0 makes 4
        // attempts and toasts while unconfirmed; every other code makes 1 and stays quiet there.
        when (value.errCode) {
            0 -> {
                // Set before reconciling so the button shows a spinner; reconcileWechatPayment
                // clears it in its finally.
                paying.value = true
                reconcileWechatPayment(
                    navController = navController,
                    userInfo = userInfo,
                    plans = plans,
                    successInfo = successInfo,
                    paying = paying,
                    pendingPayment = pendingPayment,
                    4,
                    notifyOnPending = true
                )
            }
            -2 -> {
                paying.value = true
                // errCode -2 gets a single quiet check; Success still shows the success dialog,
                // and Closed shows its own toast from reconcileWechatPayment.
                val result = reconcileWechatPayment(
                    navController = navController,
                    userInfo = userInfo,
                    plans = plans,
                    successInfo = successInfo,
                    paying = paying,
                    pendingPayment = pendingPayment,
                    1,
                    notifyOnPending = false
                )
                // Pending or Error tells the user the payment was cancelled and that membership
                // will sync if money was taken.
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
                    notifyOnPending = false
                )
                // Shows WeChat's own errStr when it has text, otherwise a generic "result being
                // confirmed" message.
                if (result is WechatPaymentReconcileResult.Pending || result is WechatPaymentReconcileResult.Error) {
                    ToastManager.showToast(value.errStr?.takeIf { it.isNotBlank() } ?: "微信支付结果确认中")
                }
            }
        }
    }
}

/**
 * Hides the redeem dialog and clears its error.
 */
private fun resetRedeemDialog(
    showRedeemDialog: MutableState<Boolean>,
    redeemError: MutableState<String?>
) {
    showRedeemDialog.value = false
    redeemError.value = null
}

/**
 * Keeps at most 32 characters and uppercases them, matching the upper length limit in
 * submitRedeemCode; for example, 40 typed characters keep the first 32.
 */
private fun onRedeemCodeChanged(
    redeemCode: MutableState<String>,
    redeemError: MutableState<String?>,
    input: String
) {
    // Uppercasing here means the user sees the same form of the code that submitRedeemCode will
    // send.
    redeemCode.value = input.take(32).uppercase()
    redeemError.value = null
}

/**
 * Adapter from the dialog's argument order to submitRedeemCode's order.
 */
private fun onRedeemClick(
    navController: NavHostController,
    scope: CoroutineScope,
    redeemCode: MutableState<String>,
    showRedeemDialog: MutableState<Boolean>,
    redeemError: MutableState<String?>,
    isRedeeming: MutableState<Boolean>,
    userInfo: State<UserInfo?>,
    redeemSuccess: MutableState<String?>
) {
    // Arguments are positional and several share a type, so swapping two MutableState<Boolean> or
    // MutableState<String?> holders would still compile.
    submitRedeemCode(
        scope,
        navController,
        isRedeeming,
        redeemCode,
        redeemError,
        userInfo,
        showRedeemDialog,
        redeemSuccess
    )
}

/**
 * Button content: a white spinner while redeeming, otherwise the semibold "兑换" label.
 */
@Composable
private fun RowScope.RedeemButtonLabel(isRedeeming: MutableState<Boolean>) {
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

/**
 * Clears the label first, so the dialog leaves composition, then closes the screen through the
 * guarded closeSubscription.
 */
private fun onSuccessDialogDismiss(
    redeemedPlanLabel: MutableState<String?>,
    navController: NavHostController,
    closingState: MutableState<Boolean>
) {
    // Setting null removes the redeem-success dialog on the next recomposition.
    redeemedPlanLabel.value = null
    closeSubscription(navController, closingState)
}

/**
 * Body of the redeem-success dialog, naming the plan that was activated.
 */
@Composable
private fun SuccessText(planLabel: String) {
    Text("已成功开通「$planLabel」。")
}

/**
 * Confirm button of the redeem-success dialog; it does the same as onSuccessDialogDismiss, so
 * button and outside tap end the same way.
 */
@Composable
private fun CloseSuccessButton(
    navController: NavHostController,
    redeemedPlanLabel: MutableState<String?>,
    closingState: MutableState<Boolean>
) {
    TextButton(
        onClick = {
            redeemedPlanLabel.value = null
            closeSubscription(navController, closingState)
        },
        content = { Text("好的") }
    )
}

/**
 * Clears the holder only and does not navigate.
 */
private fun onPurchaseSuccessDialogDismiss(redeemedPlanLabel: MutableState<String?>) {
    redeemedPlanLabel.value = null
}

/**
 * Body of SubscriptionSuccessDialog; it names the bought plan and adds a thank-you.
 */
@Composable
private fun SuccessMessage(planLabel: String) {
    Text("已成功开通「$planLabel」，感谢您的支持！")
}

/**
 * Clears the label and pops one entry directly, without the closing guard used by
 * CloseSuccessButton.
 */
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

/**
 * One benefit line: icon, text filling the remaining width, and a check mark at the end.
 */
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

/**
 * Card with title and stars on one row, then body text and a dimmed author line.
 */
@Composable
private fun ReviewCard(review: Review) {
    Column(
        Modifier
            .fillMaxWidth()
            .cardStyle(16.dp)
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Text(
                review.title,
                modifier = Modifier.weight(1f),
                color = AdaptiveColors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.size(8.dp))
            Row(modifier = Modifier.padding(top = 2.dp), verticalAlignment = Alignment.Top) {
                // repeat draws nothing when stars is zero or negative.
                repeat(review.stars) {
                    Icon(
                        Icons.Filled.Star,
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = GoldColor,
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(
            review.body,
            color = AdaptiveColors.textSecondary,
            fontSize = 14.sp,
            lineHeight = 21.sp,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            review.author,
            color = AdaptiveColors.textSecondary.copy(alpha = 0.7f),
            fontSize = 13.sp,
        )
    }
}

// Card that displays the current subscription plan and its expiry time.
@Composable
private fun CurrentSubscriptionCard(
    planType: String,
    expireTime: String?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .cardStyle(16.dp)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Filled.WorkspacePremium,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = GoldColor
        )
        Spacer(modifier = Modifier.size(12.dp))
        Column {
            Text(
                text = "当前会员：${planDisplayName(planType)}",
                color = AdaptiveColors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(4.dp))
            // Lifetime plans, and any plan without an expiry time, show "permanent". Otherwise
            // formatDate keeps the first ten characters of the time and turns hyphens into
            // slashes, so an ISO timestamp shows as its year/month/day part.
            val expireText = if (planType == "lifetime" || expireTime.isNullOrEmpty()) {
                "永久有效"
            } else {
                "到期时间：${formatDate(expireTime)}"
            }
            Text(
                text = expireText,
                color = AdaptiveColors.textSecondary,
                fontSize = 13.sp
            )
        }
    }
}

// Draws one selectable payment option with a coloured badge and its label.
@Composable
private fun PaymentMethodCard(
    method: PaymentMethod,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Anything that is not WECHAT gets the Alipay colour, label and badge.
    val accent = if (method == PaymentMethod.WECHAT) Color(0xFF07C160) else Color(0xFF1677FF)
    val label = if (method == PaymentMethod.WECHAT) "微信支付" else "支付宝"
    val badge = if (method == PaymentMethod.WECHAT) "微" else "支"
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) accent.copy(alpha = 0.1f) else AdaptiveColors.cardBackground)
            .border(
                if (selected) 1.5.dp else 1.dp,
                if (selected) accent else AdaptiveColors.textSecondary.copy(alpha = 0.16f),
                RoundedCornerShape(14.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(accent),
            contentAlignment = Alignment.Center,
        ) {
            Text(badge, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.size(8.dp))
        Text(
            label,
            color = AdaptiveColors.textPrimary,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        )
    }
}

// Draws one selectable subscription plan row with its tag, prices and labels.
@Composable
private fun PlanCard(
    plan: SubscriptionPlan,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Lifetime plans use the gold accent and tag gradient; every other plan uses the primary
    // colour.
    val isDark = LocalAppDarkTheme.current
    val isLifetime = plan.planType == "lifetime"
    val accent = if (isLifetime) GoldColor else AppColors.primary

    // The selected tint depends on the theme: translucent primary in dark mode, a fixed light tint
    // otherwise.
    val selectedTint = if (isDark) AppColors.primary.copy(alpha = 0.18f) else Color(0xFFEEF0FF)
    val cardBackground = if (isDark) AdaptiveColors.cardBackground else Color.White
    val containerColor = if (selected) selectedTint else cardBackground
    val borderColor = if (selected) AppColors.primary else AdaptiveColors.textSecondary.copy(alpha = 0.15f)
    val borderWidth = if (selected) 2.dp else 1.dp

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(elevation = if (selected) 4.dp else 2.dp, shape = RoundedCornerShape(18.dp))
            .clip(RoundedCornerShape(18.dp))
            .background(containerColor)
            .border(borderWidth, borderColor, RoundedCornerShape(18.dp))
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Radio indicator
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(CircleShape)
                .border(
                    2.dp,
                    if (selected) AppColors.primary else AdaptiveColors.textSecondary.copy(alpha = 0.4f),
                    CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            if (selected) {
                Box(
                    modifier = Modifier
                        .size(11.dp)
                        .clip(CircleShape)
                        .background(AppColors.primary)
                )
            }
        }

        Spacer(modifier = Modifier.size(12.dp))

        // Name + subtitle
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = planDisplayName(plan.planType),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = AdaptiveColors.textPrimary
                )
                // Only yearly and lifetime have a tag; other types show no pill.
                planTagText(plan.planType)?.let { tag ->
                    Spacer(modifier = Modifier.size(6.dp))
                    Text(
                        text = tag,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Color.White,
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(
                                Brush.horizontalGradient(
                                    colors = if (isLifetime) {
                                        listOf(Color(0xFFFF9500), Color(0xFFFF5E3A))
                                    } else {
                                        listOf(Color(0xFFFF9500), Color(0xFFFFB340))
                                    }
                                )
                            )
                            .padding(horizontal = 8.dp, vertical = 1.dp)
                    )
                }
            }
            Spacer(modifier = Modifier.height(2.dp))
            if (isLifetime) {
                // Bolt icon with gold subtitle
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Filled.Bolt,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = GoldColor
                    )
                    Text(
                        text = planSubtitle(plan),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        color = GoldColor
                    )
                }
            } else {
                Text(
                    text = planSubtitle(plan),
                    fontSize = 12.sp,
                    color = AdaptiveColors.textSecondary
                )
            }
        }

        // Price column
        Column(horizontalAlignment = Alignment.End) {
            // The struck-through original price appears only for a discounted plan whose original
            // exceeds the current price; for example, original 98 with price 68 shows "¥98.00"
            // above "¥68.00", and equal prices show the price alone.
            if (plan.discountApplied && plan.originalPrice > plan.price) {
                Text(
                    text = "¥${formatPrice(plan.originalPrice)}",
                    fontSize = 12.sp,
                    textDecoration = TextDecoration.LineThrough,
                    color = AdaptiveColors.textSecondary
                )
            }
            Text(
                text = "¥${formatPrice(plan.price)}",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = accent
            )
            // Only yearly and lifetime get a caption under the price.
            planPriceLabel(plan.planType)?.let { label ->
                Text(
                    text = label,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    color = accent
                )
            }
        }
    }
}

// Small helpers that map plan types to display text, format prices and dates, and read
// or write the screen's state holders.

private fun planDisplayName(planType: String): String = when (planType) {
    "monthly" -> "月度会员"
    "yearly" -> "年度会员"
    "lifetime" -> "终身会员"
    else -> planType
}

/**
 * Tag text shown beside the plan name, or null for no tag.
 */
private fun planTagText(planType: String): String? = when (planType) {
    "yearly" -> "推荐"
    "lifetime" -> "限量"
    else -> null
}

/**
 * Known types get a fixed selling line; any other type uses the server description, or
 * validityText when that is empty.
 */
private fun planSubtitle(plan: SubscriptionPlan): String {
    return when (plan.planType) {
        "monthly" -> "一杯奶茶价格即可解锁"
        "yearly" -> "最多人选择，超实惠"
        "lifetime" -> "限时闪购特价"
        else -> plan.description.ifEmpty { validityText(plan) }
    }
}

/**
 * Caption under the price, or null for no caption.
 */
private fun planPriceLabel(planType: String): String? = when (planType) {
    "yearly" -> "最佳选择"
    "lifetime" -> "一次性购买"
    else -> null
}

/**
 * Worked cases: lifetime or a negative period gives the buyout text, 30 gives "30天", and 0 gives
 * an empty string.
 */
private fun validityText(plan: SubscriptionPlan): String {
    return when {
        // A negative validityPeriod is handled like lifetime.
        plan.planType == "lifetime" || plan.validityPeriod < 0 -> "一次买断"
        plan.validityPeriod > 0 -> "${plan.validityPeriod}天"
        else -> ""
    }
}

/**
 * Locale.US keeps a dot as the decimal separator whatever the device locale; 68.0 becomes "68.00"
 * and 9.999 rounds to "10.00".
 */
private fun formatPrice(price: Double): String {
    return String.format(Locale.US, "%.2f", price)
}

/**
 * Public; an input shorter than ten characters is kept whole, with its hyphens still replaced.
 */
fun formatDate(isoTime: String): String {
    return isoTime.take(10).replace("-", "/")
}

/**
 * Reads the current user from the holder each time it is called, not a value captured earlier.
 */
private fun readUserInfo(state: State<UserInfo?>): UserInfo? {
    return state.value
}

private fun readSubscriptionStatus(state: State<SubscriptionStatus>): SubscriptionStatus {
    return state.value
}

private fun readStringState(state: State<String>): String {
    return state.value
}

private fun setPlans(state: MutableState<List<SubscriptionPlan>>, value: List<SubscriptionPlan>) {
    state.value = value
}

private fun setSelectedPlanType(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSelectedPaymentMethod(state: MutableState<PaymentMethod?>, value: PaymentMethod) {
    state.value = value
}

private fun setEmailInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPhoneInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setNameInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setMessageInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSelectedIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Used by reconcileWechatPayment to set the bought plan's name, which opens the purchase success
 * dialog.
 */
private fun setPlanName(state: MutableState<String?>, value: String) {
    state.value = value
}

// Dialog card for entering and redeeming an exchange code.
@Composable
private fun SubscriptionDialogContent(
    navController: NavHostController,
    isVisible: MutableState<Boolean>,
    isSuccess: MutableState<Boolean>
) {
    // RedeemViewModel comes from Koin; its state flow is collected here and also set directly by
    // the button handler.
    val redeemViewModel: RedeemViewModel = koinViewModel()
    val redeemState = redeemViewModel.state.collectAsState()
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .widthIn(max = 420.dp)
            .clip(RoundedCornerShape(30.dp))
            .background(AdaptiveColors.cardBackground)
            .padding(24.dp)
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(44.dp)
                .clip(CircleShape)
                .background(AdaptiveColors.textSecondary.copy(alpha = 0.1f))
                .clickable(enabled = !loading.value) {
                    // Closing is blocked while loading and clears any error shown.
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

        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            AssetImage(
                name = "icon",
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
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(22.dp))
            Text(
                text = "兑换优惠",
                color = AdaptiveColors.textPrimary,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(26.dp))
            // isError follows the error holder, so the field is marked as long as a message is
            // shown; typing clears it.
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
            // Returns early when already loading or the code is blank, then trims the code and
            // starts the redeem through handle.
            Button(
                onClick = {
                    if (loading.value || code.value.isBlank()) return@Button
                    val redeemCode = code.value.trim()
                    loading.value = true
                    error.value = null
                    val handle: () -> Unit = {
                        redeemViewModel.state.value = RedeemUiState.Loading
                        scope.launch {
                            // The redeem result is handled in this coroutine, and loading is
                            // cleared for both outcomes.
                            val redeemResult = redeemViewModel.redeem(redeemCode)
                            loading.value = false
                            when (redeemResult) {
                                is AppResult.Success -> {
                                    isSuccess.value = true
                                    // Resets the view model right away; a second coroutine does
                                    // the delayed close.
                                    scope.launch {
                                        redeemViewModel.resetToIdle()
                                    }

                                    scope.launch {
                                        // After 2000 ms the dialog is hidden, success and input
                                        // are reset, and navigateWithLogin goes to MAIN; the
                                        // success state stays visible until then.
                                        delay(2000)
                                        isVisible.value = false
                                        isSuccess.value = false
                                        code.value = ""
                                        error.value = null
                                        redeemViewModel.resetToIdle()
                                        navigateWithLogin(
                                            controller = navController,
                                            targetRoute = Routes.MAIN
                                        )
                                    }
                                }

                                is AppResult.Failure -> {
                                    // The failure message is shown under the field, and the dialog
                                    // stays open for another try.
                                    error.value = redeemResult.message
                                }
                            }
                        }
                    }
                    if (redeemState.value == RedeemUiState.Idle || redeemState.value == RedeemUiState.Loading) {
                        // In the Idle or Loading state, resetToIdle runs first and handle is
                        // called inside the same coroutine after it; in any other state handle
                        // runs at once.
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
                    Text(text = "兑换", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * Prebuilt composable lambdas for dialog slots: "好的" button labels in the primary colour, 44dp
 * check-circle icons, and the redeem, redeem-code and payment success titles.
 */
internal object SubscriptionDialogSlots {
    /**
     * Two members render the same label; each is a separate instance and can be used on its own.
     */
    internal val okLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        755861141,
        false,
        @Composable fun RowScope.() { Text(text = "好的", color = AppColors.primary) }
        ) as @Composable RowScope.() -> Unit
    /**
     * successIcon and successIcon2 draw the same icon.
     */
    internal val successIcon: @Composable () -> Unit =
        composableLambdaInstance(85507995, false, @Composable {
            Icon(
                imageVector = Icons.Filled.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(44.dp),
                tint = AppColors.primary
            )
        }) as @Composable () -> Unit
    internal val successIcon2: @Composable () -> Unit = composableLambdaInstance(
        -1318471086,
        false,
        @Composable { -> Icon(imageVector = Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(44.dp), tint = AppColors.primary) }
    ) as @Composable () -> Unit
    internal val okLabel2: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1354192180,
        false,
        @Composable fun RowScope.() { Text(text = "好的", color = AppColors.primary) }
    ) as @Composable RowScope.() -> Unit
    internal val redeemSuccessTitle: @Composable () -> Unit = composableLambdaInstance(
        -1610515364,
        false,
        @Composable { -> Text(text = "兑换成功") }
    ) as @Composable () -> Unit
    internal val redeemCodeTitle: @Composable () -> Unit = composableLambdaInstance(
        1899798709,
        false,
        @Composable { -> Text(text = "兑换码") }
        ) as @Composable () -> Unit
    /**
     * Title text for a payment success dialog.
     */
    internal val paymentSuccessTitle: @Composable () -> Unit = composableLambdaInstance(
        890653395,
        false,
        @Composable { -> Text(text = "支付成功") }
        ) as @Composable () -> Unit
}
