/*
 * Gates VIP screens behind login and subscription. vipAccessTarget is a pure decision shared by
 * two callers: openWithVipAccess checks the managers' current flags once at click time, and
 * VipProtectedContent observes their state flows during composition. Either one shows the content,
 * or it redirects to login (asking to continue on to subscription) or to the subscription screen.
 */
package com.learn.teochew.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavHostController
import com.learn.teochew.core.data.SubscriptionManager
import com.learn.teochew.core.data.UserManager

/**
 * The checks run in order: non-VIP content opens even when logged out, and login is checked before
 * subscription. For example, requiresVip=true, isLoggedIn=false and isSubscribed=true gives Login.
 */
fun vipAccessTarget(
    requiresVip: Boolean,
    isLoggedIn: Boolean,
    isSubscribed: Boolean
): VipAccessTarget = when {
    !requiresVip -> VipAccessTarget.Content
    !isLoggedIn -> VipAccessTarget.Login
    isSubscribed -> VipAccessTarget.Content
    else -> VipAccessTarget.Subscription
}

fun NavHostController.openWithVipAccess(
    requiresVip: Boolean,
    openContent: () -> Unit
): Boolean {
    // It returns true only when openContent ran, so a false result tells the caller that it was
    // redirected instead.
    return when (vipAccessTarget(
        requiresVip = requiresVip,
        isLoggedIn = UserManager.isLoggedIn,
        isSubscribed = SubscriptionManager.isSubscribed
    )) {
        VipAccessTarget.Content -> {
            openContent()
            true
        }
        VipAccessTarget.Login -> {
            // launchSingleTop stops a second login entry from being pushed when login is already
            // on top.
            navigate(Routes.login(continueToSubscription = true)) {
                launchSingleTop = true
            }
            false
        }
        VipAccessTarget.Subscription -> {
            navigate(Routes.SUBSCRIPTION) {
                launchSingleTop = true
            }
            false
        }
    }
}

// The JVM name keeps this overload apart from the extension, which compiles to the same signature.
@JvmName("openWithVipAccessFor")
fun openWithVipAccess(navController: NavHostController, requiresVip: Boolean, openContent: () -> Unit) =
    navController.openWithVipAccess(requiresVip, openContent)

@Composable
fun VipProtectedContent(
    navController: NavHostController,
    requiresVip: Boolean,
    content: @Composable () -> Unit
) {
    // Collecting both flows makes the screen recompose and recompute target when sign-in or
    // subscription state changes.
    val userInfo by UserManager.userInfo.collectAsState()
    val status by SubscriptionManager.status.collectAsState()
    val target = vipAccessTarget(
        requiresVip = requiresVip,
        isLoggedIn = userInfo != null,
        isSubscribed = status?.isSubscribed == true
    )

    if (target == VipAccessTarget.Content) {
        content()
    } else {
        // Replace this screen with the login or subscription screen
        LaunchedEffect(target) {
            // Popping first means that Back from login or subscription skips the gated screen; the
            // effect reruns only when target changes.
            navController.popBackStack()
            when (target) {
                VipAccessTarget.Login -> navController.navigate(Routes.login(continueToSubscription = true))
                VipAccessTarget.Subscription -> navController.navigate(Routes.SUBSCRIPTION)
                // Content never reaches here because of the outer check.
                VipAccessTarget.Content -> Unit
            }
        }
    }
}
