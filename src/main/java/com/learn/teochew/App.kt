/*
 * Collects the dark-mode setting and the privacy-consent flag as Compose state. The update check
 * starts only once consent is true. The dark flag drives both a CompositionLocal and the
 * MaterialTheme colour scheme. One NavHost maps each Routes constant to its screen and passes the
 * shared NavHostController plus any arguments read from the back-stack entry. The global overlays
 * share the NavHost's full-screen Box.
 */
package com.learn.teochew

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.learn.teochew.app.MainScreen
import com.learn.teochew.core.data.AppSettingsManager
import com.learn.teochew.core.privacy.PrivacyConsentManager
import com.learn.teochew.core.update.UpdateChecker
import com.learn.teochew.feature.home.detail.CategoryDetailScreen
import com.learn.teochew.feature.home.detail.LetterDetailScreen
import com.learn.teochew.feature.home.detail.PoetryDetailScreen
import com.learn.teochew.feature.home.detail.ProverbDetailScreen
import com.learn.teochew.feature.account.AccountScreen
import com.learn.teochew.feature.account.CloseAccountScreen
import com.learn.teochew.feature.account.LoginScreen
import com.learn.teochew.feature.account.ResetPasswordScreen
import com.learn.teochew.feature.challenge.ChallengeScreen
import com.learn.teochew.feature.culture.CultureScreen
import com.learn.teochew.feature.settings.AboutScreen
import com.learn.teochew.feature.settings.AccentSelectionScreen
import com.learn.teochew.feature.settings.AudioSettingsScreen
import com.learn.teochew.feature.settings.ClaimMembershipScreen
import com.learn.teochew.feature.discount.DiscountCodeScreen
import com.learn.teochew.feature.subscription.MembershipAgreementScreen
import com.learn.teochew.feature.subscription.SubscriptionScreen
import com.learn.teochew.feature.splash.SplashScreen
import com.learn.teochew.feature.tonguetwister.TongueTwisterScreen
import com.learn.teochew.navigation.Routes
import com.learn.teochew.ui.components.AppUpdateDialogHost
import com.learn.teochew.ui.components.GlobalToastOverlay
import com.learn.teochew.ui.components.PrivacyConsentDialogHost
import com.learn.teochew.ui.theme.LocalAppDarkTheme

/**
 * 根组件：主题、深色模式与全部路由；提示与更新弹窗浮在页面之上。
 */
@Composable
fun App() {
    // collectAsState recomposes App whenever the setting changes, so the colour scheme and
    // LocalAppDarkTheme switch together.
    val darkMode by AppSettingsManager.darkMode.collectAsState()
    val privacyAgreed by PrivacyConsentManager.hasAgreed.collectAsState()
    // 同意隐私政策后才联网：每天首次启动检查一次更新
    LaunchedEffect(privacyAgreed) {
        // The effect is keyed on privacyAgreed, so it reruns when consent turns from false to true
        // during a session, not only at first composition.
        if (privacyAgreed) UpdateChecker.checkUpdateOnAppLaunch()
    }
    // Screens reading LocalAppDarkTheme see the same flag that picks the MaterialTheme scheme
    // below, so the two cannot disagree.
    CompositionLocalProvider(LocalAppDarkTheme provides darkMode) {
        // These are the stock Material 3 light and dark schemes, with no custom colours passed in.
        MaterialTheme(colorScheme = if (darkMode) darkColorScheme() else lightColorScheme()) {
            // remember keeps one controller and its back stack across recompositions, including
            // the ones caused by toggling dark mode.
            val navController = rememberNavController()
            Box(modifier = Modifier.fillMaxSize()) {
                // Every launch begins at the splash route, and each screen gets the same
                // controller to navigate onward.
                NavHost(navController = navController, startDestination = Routes.SPLASH) {
                    composable(Routes.SPLASH) { SplashScreen(navController) }
                    composable(Routes.MAIN) { MainScreen(navController) }
                    // topic and categoryId are read as strings. A missing value becomes an empty
                    // string, so the screen never receives null.
                    composable(Routes.CATEGORY_DETAIL) { entry ->
                        CategoryDetailScreen(navController, entry.arguments?.getString("topic").orEmpty(), entry.arguments?.getString("categoryId").orEmpty())
                    }
                    composable(Routes.PROVERB_DETAIL) { entry -> ProverbDetailScreen(navController, entry.arguments?.getString("categoryId").orEmpty()) }
                    composable(Routes.POETRY_DETAIL) { entry -> PoetryDetailScreen(navController, entry.arguments?.getString("categoryId").orEmpty()) }
                    // letterId is declared IntType so getInt can read it; with no arguments bundle
                    // the screen receives 0.
                    composable(Routes.LETTER_DETAIL, listOf(navArgument("letterId") { type = NavType.IntType })) { entry ->
                        LetterDetailScreen(navController, entry.arguments?.getInt("letterId") ?: 0)
                    }
                    composable(Routes.ACCENT_SELECTION) { AccentSelectionScreen(navController) }
                    composable(Routes.AUDIO_SETTINGS) { AudioSettingsScreen(navController) }
                    composable(Routes.ABOUT) { AboutScreen(navController) }
                    composable(Routes.CLAIM_MEMBERSHIP) { ClaimMembershipScreen(navController) }
                    // continueToSubscription defaults to false, so the route still opens without
                    // it, and == true turns a null bundle into false.
                    composable(
                        Routes.LOGIN,
                        listOf(navArgument("continueToSubscription") { type = NavType.BoolType; defaultValue = false })
                    ) { LoginScreen(navController, it.arguments?.getBoolean("continueToSubscription") == true) }
                    composable(Routes.ACCOUNT) { AccountScreen(navController) }
                    // No type is set, so the argument type comes from the empty-string default.
                    composable(Routes.RESET_PASSWORD, listOf(navArgument("email") { defaultValue = "" })) {
                        ResetPasswordScreen(navController, it.arguments?.getString("email").orEmpty())
                    }
                    composable(Routes.CLOSE_ACCOUNT) { CloseAccountScreen(navController) }
                    // These three screens only take a back callback; popBackStack returns to
                    // whichever screen opened them.
                    composable(Routes.CHALLENGE) { ChallengeScreen(onBack = { navController.popBackStack() }) }
                    composable(Routes.TONGUE_TWISTERS) { TongueTwisterScreen(onBack = { navController.popBackStack() }) }
                    composable(Routes.CULTURE) { CultureScreen(onBack = { navController.popBackStack() }) }
                    composable(Routes.SUBSCRIPTION) { SubscriptionScreen(navController) }
                    composable(Routes.MEMBERSHIP_AGREEMENT) { MembershipAgreementScreen(navController) }
                    composable(Routes.DISCOUNT_CODE) { DiscountCodeScreen(navController) }
                }
                // Later children of a Box draw on top, so these three sit above every NavHost
                // screen, with the privacy dialog uppermost.
                GlobalToastOverlay()
                AppUpdateDialogHost()
                PrivacyConsentDialogHost()
            }
        }
    }
}
