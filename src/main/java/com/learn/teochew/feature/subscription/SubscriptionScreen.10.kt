package com.learn.teochew.feature.subscription

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.learn.teochew.core.network.SubscriptionPlan
import com.learn.teochew.core.network.SubscriptionStatus
import com.learn.teochew.core.pay.PaymentMethod
import java.util.Locale

// Small helpers that map plan types to display text, format prices and dates, and read
// or write the screen's state holders.

private fun planDisplayName(planType: String): String = when (planType) {
    "monthly" -> "月度会员"
    "yearly" -> "年度会员"
    "lifetime" -> "终身会员"
    else -> planType
}

private fun planTagText(planType: String): String? = when (planType) {
    "yearly" -> "推荐"
    "lifetime" -> "限量"
    else -> null
}

private fun planSubtitle(plan: SubscriptionPlan): String {
    // Unknown plan types fall back to the description, then to the validity text, which may itself
    // be empty.
    return when (plan.planType) {
        "monthly" -> "一杯奶茶价格即可解锁"
        "yearly" -> "最多人选择，超实惠"
        "lifetime" -> "限时闪购特价"
        else -> plan.description.ifEmpty { validityText(plan) }
    }
}

private fun planPriceLabel(planType: String): String? = when (planType) {
    "yearly" -> "最佳选择"
    "lifetime" -> "一次性购买"
    else -> null
}

private fun validityText(plan: SubscriptionPlan): String {
    return when {
        // Lifetime plans and negative periods both count as a one-time purchase, so the lifetime
        // check wins even when a positive day count is set. A zero period yields an empty string.
        plan.planType == "lifetime" || plan.validityPeriod < 0 -> "一次买断"
        plan.validityPeriod > 0 -> "${plan.validityPeriod}天"
        else -> ""
    }
}

private fun formatPrice(price: Double): String {
    // Locale.US keeps a dot as the decimal separator on any device locale, so 12.5 becomes
    // "12.50".
    return String.format(Locale.US, "%.2f", price)
}

fun formatDate(isoTime: String): String {
    // Keeps only the first ten characters, the yyyy-MM-dd part, and swaps dashes for slashes.
    // Input shorter than ten characters is kept whole.
    return isoTime.take(10).replace("-", "/")
}

private fun readUserInfo(state: State<com.learn.teochew.core.network.UserInfo>): com.learn.teochew.core.network.UserInfo {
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
