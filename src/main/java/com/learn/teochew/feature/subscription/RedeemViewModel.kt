package com.learn.teochew.feature.subscription

import androidx.lifecycle.ViewModel
import androidx.navigation.NavHostController
import com.learn.teochew.core.data.DiscountCodeManager
import com.learn.teochew.core.data.SubscriptionManager
import com.learn.teochew.core.data.UserManager
import com.learn.teochew.core.network.AccountApi
import com.learn.teochew.core.network.toUserMessage
import com.learn.teochew.navigation.Routes
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module

// What the redeem dialog card (SubscriptionDialogContent) works with, and the Koin module that
// gives it its view model.

sealed interface RedeemUiState {
    data object Idle : RedeemUiState
    data object Loading : RedeemUiState
}

sealed interface AppResult {
    data object Success : AppResult
    data class Failure(val message: String) : AppResult
}

class RedeemViewModel : ViewModel() {
    val state = MutableStateFlow<RedeemUiState>(RedeemUiState.Idle)

    // Same rules as submitRedeemCode: a membership code counts only once the server has activated
    // it, a discount code only when it discounts a plan, and is then kept for the purchase.
    suspend fun redeem(code: String): AppResult {
        val user = UserManager.userInfo.value
        val result = runCatching { AccountApi.validateDiscountCode(code, user?.token) }
            .getOrElse { return AppResult.Failure(it.toUserMessage()) }
        return when {
            result.benefitType == "membership" -> if (result.membershipActivated && !result.planType.isNullOrBlank()) {
                DiscountCodeManager.clear()
                user?.let { SubscriptionManager.refreshQuietly(it.userId) }
                AppResult.Success
            } else {
                AppResult.Failure("会员兑换失败，请稍后重试")
            }
            result.valid && result.plans.any { it.discountApplied } -> {
                DiscountCodeManager.save(result.discountCode)
                AppResult.Success
            }
            else -> AppResult.Failure("该活动暂未配置折扣价格")
        }
    }

    fun resetToIdle() {
        state.value = RedeemUiState.Idle
    }
}

// Opens targetRoute for a logged-in user; anyone else goes to login first.
fun navigateWithLogin(controller: NavHostController, targetRoute: String) {
    controller.navigate(if (UserManager.isLoggedIn) targetRoute else Routes.login())
}

val redeemModule = module { viewModelOf(::RedeemViewModel) }
