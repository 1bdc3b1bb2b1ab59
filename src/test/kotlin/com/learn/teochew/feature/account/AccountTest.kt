/*
 * Runs account flows on MainActivity against the cloud server object: registering, email and phone
 * login, wrong input, password reset, an expired session, closing an account, the membership gate,
 * and carrying over an older stored login. Tests seed users and sessions straight into server's
 * collections and read back the codes it records. Helpers find fields by placeholder and buttons
 * by text, click through the semantics action, and poll while nudging the Compose clock.
 * UserManager is a singleton, so start() logs out before anything is checked.
 */
package com.learn.teochew.feature.account

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.learn.teochew.CloudStandIn
import com.learn.teochew.MainActivity
import com.learn.teochew.core.data.UserManager
import com.learn.teochew.stubs.CloudStubServer
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Accounts from the app's start, against the cloud stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class AccountTest {
    // What the closed activity posted to the main looper must run before Robolectric resets it, or
    // Compose's global snapshot applier stays stalled for every later test
    @get:Rule(order = 0)
    val idleMainLooperAfterTest = object : ExternalResource() {
        // As the outer rule (order 0), its after() runs once the Compose rule has closed the
        // activity.
        override fun after() = shadowOf(Looper.getMainLooper()).idle()
    }

    // Effects on a queued test dispatcher, so they resume on the test thread after network calls
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    /**
     * Built once per test instance, so every test gets its own start call; tests then seed and
     * read server.users, sessions and codes directly.
     */
    private val server = CloudStandIn.start()
    /**
     * Made unique with nanoTime, so registrations left by earlier tests do not clash.
     */
    private val email = "u${System.nanoTime()}@example.com"

    private fun start(tab: String = "设置") {
        UserManager.logout() // the sandbox keeps the last test's user in memory
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText("同意").performClick()
        rule.onNodeWithText(tab).performClick()
    }

    private fun click(text: String) {
        // Fires the node's click action without a touch; the 1 s advance lets navigation and
        // queued effects run before the next lookup.
        rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
        rule.mainClock.advanceTimeBy(1_000)
    }

    /**
     * Finds the field by its placeholder, which is shown only while the field is empty, so each
     * field is typed into once; a second entry needs another lookup, as in the reset test.
     */
    private fun type(placeholder: String, value: String) = rule.onNodeWithText(placeholder).performTextInput(value)

    private fun waitUntil(condition: () -> Boolean) =
        rule.waitUntil(5_000) { rule.mainClock.advanceTimeBy(100); condition() }

    private fun waitFor(text: String) = waitUntil { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The code the stand-in "sent" (wrote to its log) for "type:target". */
    private fun sentCode(key: String): String {
        // The code is recorded after the request the click started, so this waits for it; getValue
        // then cannot miss.
        waitUntil { key in server.codes }
        return server.codes.getValue(key).code
    }

    /**
     * The seeded user logs in with the test's email and secret1 and shows as 阿明; also returns the
     * object added to server.users.
     */
    private fun seedUser() = CloudStubServer.User("id-$email", email, "", "阿明", "secret1").also { server.users += it }

    private fun logInByEmail(password: String) {
        type("请输入邮箱地址", email)
        type("请输入密码", password)
        click("登录")
    }

    private fun logOut(name: String) {
        click(name)
        logOutHere()
    }

    private fun logOutHere() {
        click("退出当前账号")
        click("退出")
        waitFor("登录 / 注册")
        assertNull(UserManager.userInfo.value)
    }

    @Test
    fun registerLogOutAndLogInByEmailAndByPhone() {
        start()
        click("登录 / 注册")
        click("没有账号？立即注册")
        type("请输入邮箱地址", email)
        click("获取验证码")
        type("请输入验证码", sentCode("register:$email"))
        type("请输入用户名", "阿明")
        type("请设置密码（不少于6位）", "secret1")
        type("请再次输入密码", "secret1")
        click("注册")
        waitFor("阿明")
        click("阿明")
        rule.onNodeWithText(email).assertExists()
        logOutHere()

        click("登录 / 注册")
        logInByEmail("secret1")
        waitFor("阿明")
        logOut("阿明")

        // An 11-digit number: 139 plus the last eight digits of nanoTime, zero-padded;
        // 1234567890123 gives 13967890123, a remainder of 42 gives 13900000042.
        val phone = "139" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0')
        click("登录 / 注册")
        click("手机号登录")
        type("请输入手机号", phone)
        click("获取验证码")
        type("请输入验证码", sentCode("login:$phone"))
        // The first attempt, with the agreement unticked, must be refused with its prompt; the
        // second, after ticking, goes through.
        click("登录")
        waitFor("请先阅读并同意服务协议和隐私政策")
        click("我已阅读并同意《服务协议》和《隐私政策》")
        click("登录")
        // A phone account is named from its last four digits, so 13967890123 shows as 用户0123.
        waitFor("用户${phone.takeLast(4)}")
        assertEquals(phone, UserManager.userInfo.value?.phone)
    }

    @Test
    fun wrongCodeWrongPasswordAndEmptyFieldEachShowTheirMessage() {
        seedUser()
        start()
        click("登录 / 注册")
        click("登录")
        waitFor("请输入邮箱")
        logInByEmail("wrong-pw")
        waitFor("邮箱或密码错误")

        click("手机号登录")
        type("请输入手机号", "13900000000")
        // No code is requested for this number here, so the typed one is rejected.
        type("请输入验证码", "000000")
        click("我已阅读并同意《服务协议》和《隐私政策》")
        click("登录")
        waitFor("验证码错误或已过期")
        assertNull(UserManager.userInfo.value)
    }

    @Test
    fun resetPasswordThenLogInWithTheNewOne() {
        seedUser()
        start()
        click("登录 / 注册")
        type("请输入邮箱地址", email)
        click("忘记密码？")
        // No email is typed on the reset screen; the code goes to the address entered on the login
        // screen, as the key shows.
        click("获取验证码")
        type("请输入验证码", sentCode("resetPassword:$email"))
        type("请输入新密码（不少于6位）", "newpass1")
        type("请再次输入新密码", "newpass1")
        click("确认重置")
        waitFor("密码重置成功，请使用新密码登录")
        logInByEmail("secret1")
        waitFor("邮箱或密码错误")
        // The password field holds text now, so its placeholder is gone; it is the second set-text
        // node, after the email field.
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("newpass1")
        click("登录")
        waitFor("阿明") // back on settings, not on the reset screen
    }

    @Test
    fun aPaidPlanShowsInSettingsAnOldSessionGoesToLoginAndAFreshOneClosesTheAccount() {
        // plan is set after the user is added, which works because server.users holds this same
        // object.
        val user = seedUser().apply { plan = "yearly" } // only tests mark a user paid
        start()
        click("登录 / 注册")
        logInByEmail("secret1")
        waitFor("阿明")
        rule.onNodeWithContentDescription("年度会员").assertExists()
        // Dropping every session makes the app's token unknown to the server, so the next request
        // that needs it, sending the close-account code, ends on the login screen with the user
        // cleared.
        server.sessions.clear()
        click("阿明")
        click("注销账号")
        click("获取验证码")
        waitFor("账号登录")
        assertNull(UserManager.userInfo.value)

        logInByEmail("secret1")
        waitFor("阿明")
        click("阿明")
        click("注销账号")
        click("获取验证码")
        // Kept because the re-entry below asks again and is rate-limited; this first code is the
        // one typed.
        val code = sentCode("closeAccount:$email")
        // Back in again: the stand-in's rate limit ("请N秒") sets the screen's countdown
        rule.onNodeWithContentDescription("返回").performSemanticsAction(SemanticsActions.OnClick)
        click("注销账号")
        click("获取验证码")
        waitUntil { rule.onAllNodes(hasText("秒后重发", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        type("6 位数字验证码", code)
        click("确认注销账号")
        click("确认注销")
        waitFor("账号已注销")
        assertNull(UserManager.userInfo.value)
        assertTrue(user !in server.users)
    }

    @Test
    fun aVipItemSendsALoggedOutUserToLoginThenToSubscription() {
        seedUser()
        start(tab = "首页")
        click("天气")
        // Tapping a VIP item while logged out asks for login first, and login continues to the
        // subscription screen.
        waitFor("登录后即可开通会员")
        logInByEmail("secret1")
        waitFor("解锁所有高级功能")
        assertNotNull(UserManager.userInfo.value)
        rule.onNodeWithContentDescription("关闭").performClick()
        waitUntil { rule.onAllNodesWithText("解锁所有高级功能").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("天气").assertExists() // back on the home screen that opened the item

        // Logged out on the subscription screen, login returns to that one screen
        click("设置")
        logOut("阿明")
        click("会员订阅")
        click("兑换码")
        rule.onNode(hasSetTextAction()).performTextInput("SPRING20")
        click("兑换")
        // Redeeming while logged out leads to the same login prompt, and login returns to this
        // subscription screen.
        waitFor("登录后即可开通会员")
        logInByEmail("secret1")
        waitFor("解锁所有高级功能")
        rule.onNodeWithContentDescription("关闭").performClick()
        waitUntil { rule.onAllNodesWithText("解锁所有高级功能").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("会员订阅").assertExists()
    }

    @Test
    fun aUniAppLoginIsCarriedOverAtStartAndItsTokenWorks() {
        val user = seedUser()
        // A server session for the token written below, so the carried-over login can make
        // authenticated calls.
        server.sessions["uni-token-$email"] = user.userId
        val app = rule.activity.application
        // Each value is JSON wrapped as type and data.
        app.getSharedPreferences("__UNI__8589DC0_storages", Context.MODE_PRIVATE).edit()
            .putString("userInfo", """{"type":"object","data":{"userId":"${user.userId}","email":"$email","username":"阿明","token":"uni-token-$email","vip":0}}""")
            .putString("isLoggedIn", """{"type":"boolean","data":true}""")
            .commit()
        // The app's own start ran before the seed; an install upgraded over the uni-app has no native prefs yet
        app.getSharedPreferences("teochew_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        start()
        UserManager.init(app) // as TeochewApplication.onCreate does
        click("阿明")
        click("注销账号")
        click("获取验证码")
        // Reaching a recorded close-account code is the check that the carried-over token was
        // accepted.
        sentCode("closeAccount:$email")
        // A native logout sticks: the next start does not bring the uni login back
        UserManager.logout()
        // The older prefs are still in place, yet init after a logout leaves no user.
        UserManager.init(app)
        assertNull(UserManager.userInfo.value)
    }
}
