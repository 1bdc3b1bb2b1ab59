/*
 * Drives the home vocabulary section inside a bare navigation graph and checks which route a click
 * on a category reaches. A free category goes to the detail route. A VIP category goes to login
 * when signed out, and to subscription when signed in but unpaid. The paid case is checked on the
 * vipAccessTarget function alone. The test changes the UserManager session, so it logs out in a
 * finally block.
 */
package com.learn.teochew.navigation

import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.learn.teochew.MainActivity
import com.learn.teochew.core.data.UserManager
import com.learn.teochew.core.network.UserInfo
import com.learn.teochew.feature.home.HomeVocabularySection
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The VIP gate on the home's categories (c7 天气 is VIP). The login and subscription screens belong to
 * other parts, so plain destinations under their routes show where the gate sends the user.
 */
@RunWith(AndroidJUnit4::class)
class VipAccessTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun vipCategorySendsLoggedOutUsersToLoginAndUnpaidUsersToSubscription() {
        // lateinit because the controller only exists once setContent composes the graph;
        // routeAfterOpening reads it after that.
        lateinit var nav: NavHostController
        // MainActivity already holds a ComposeView; its content is replaced by the home section alone
        rule.runOnUiThread { (rule.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView).setContent {
            nav = rememberNavController()
            NavHost(nav, "home") {
                composable("home") { Column(Modifier.verticalScroll(rememberScrollState())) { HomeVocabularySection(nav) } }
                composable(Routes.CATEGORY_DETAIL) { Text("detail") }
                composable(Routes.LOGIN) { Text("login") }
                composable(Routes.SUBSCRIPTION) { Text("subscription") }
            }
        } }
        // Scrolls the category into view before clicking, since the section sits in a vertical
        // scroll and the item may be off screen.
        fun routeAfterOpening(name: String): String? {
            rule.onNodeWithText(name).performScrollTo().performClick()
            // Reads the route on the idle UI thread, then pops back to home without removing it,
            // so each call starts from the same screen; the route is taken before the pop.
            return rule.runOnIdle { nav.currentDestination?.route.also { nav.popBackStack("home", false) } }
        }
        assertEquals(Routes.CATEGORY_DETAIL, routeAfterOpening("称呼"))
        assertEquals(Routes.LOGIN, routeAfterOpening("天气"))
        // A user with only a userId is logged in, and the VIP category must then lead to
        // subscription rather than login.
        UserManager.login(UserInfo(userId = "u1"))
        try {
            assertEquals(Routes.SUBSCRIPTION, routeAfterOpening("天气"))
        } finally {
            // Logging out in finally keeps a failed assertion from leaving the UserManager signed
            // in.
            UserManager.logout()
        }
        // The fully paid case is checked on the decision function directly rather than through the
        // screens.
        assertEquals(VipAccessTarget.Content, vipAccessTarget(requiresVip = true, isLoggedIn = true, isSubscribed = true))
    }
}
