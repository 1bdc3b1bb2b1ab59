package com.learn.teochew.feature.subscription

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.learn.teochew.CloudStandIn
import com.learn.teochew.MainActivity
import com.learn.teochew.core.data.DiscountCodeManager
import com.learn.teochew.core.data.SubscriptionManager
import com.learn.teochew.core.data.UserManager
import com.learn.teochew.core.network.UserInfo
import com.learn.teochew.core.pay.PendingWechatPaymentStore
import com.learn.teochew.core.pay.WeChatPayManager
import com.learn.teochew.stubs.CloudStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Subscription, payment, redeem and discount codes from the app's start, against the cloud stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h600dp") // the plan panel needs more height than the default 470dp
class SubscriptionTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val server = CloudStandIn.start()

    /** A user on the stand-in, unpaid unless the test sets its plan, and logged in when [logIn]. */
    private fun start(logIn: Boolean = true, plan: String? = null): CloudStubServer.User? {
        UserManager.logout() // the sandbox keeps the last test's state in memory
        DiscountCodeManager.clear()
        val user = if (!logIn) null else CloudStubServer.User("id-${System.nanoTime()}", "", "", "阿明", "").also {
            it.plan = plan
            it.expireTime = plan?.let { "2099-01-01T00:00:00Z" }
            server.users += it
            server.sessions["t-${it.userId}"] = it.userId
            UserManager.login(UserInfo(it.userId, username = it.username, token = "t-${it.userId}"))
        }
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText("同意").performClick()
        return user
    }

    private fun click(text: String) = rule.onNodeWithText(text).run { runCatching { performScrollTo() }; performClick() }
    private fun waitFor(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun type(value: String) = rule.onNode(hasSetTextAction()).performTextReplacement(value)
    private fun openPlans() { click("设置"); click("会员订阅"); waitFor("¥98.00") }
    /** The agreement box: clickable, and unticked it has no text or description. */
    private fun tickAgreement() = rule.onNode(SemanticsMatcher("unticked agreement box") {
        SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config &&
            SemanticsProperties.ContentDescription !in it.config
    }).performClick()
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun vipGateLeadsToPlansWithPricesAndAnActiveCodesDiscount() {
        start()
        DiscountCodeManager.save("GONE99") // a code the server does not know
        // a VIP category; the tab bar floats over the list's foot, so no touch
        rule.onNodeWithText("天气").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitFor("折扣码已失效，已恢复原价")
        waitFor("¥98.00")
        rule.onNodeWithText("¥18.00").assertExists()
        assertNull(DiscountCodeManager.activeCode.value)

        click("兑换码")
        type("spring20")
        click("兑换")
        waitFor("优惠已生效，购买时将自动使用")
        waitFor("¥78.40")
        rule.onNodeWithText("已使用折扣码：SPRING20").assertExists()
        rule.onNodeWithText("¥98.00").assertExists() // struck through beside the discounted price
    }

    @Test
    fun subscribeGuardsNoPlanAgreementAndLogin() {
        start(logIn = false)
        System.setProperty("teochew.cloud.url", "http://localhost:1") // nothing answers
        try {
            click("设置")
            click("会员订阅")
            waitFor("套餐加载失败")
            click("立即订阅")
            waitFor("请选择会员套餐")
        } finally {
            CloudStandIn.start()
        }
        click("点击重试")
        waitFor("¥98.00")
        click("立即订阅")
        waitFor("请先阅读并勾选会员服务协议")
        tickAgreement()
        click("立即订阅")
        waitFor("请先登录")
        waitFor("请输入邮箱地址") // the login screen
    }

    @Test
    fun wechatIsOfferedWhenListedAndAPendingOrderIsReconciledUnpaid() {
        val user = start()!!
        openPlans()
        rule.onNodeWithText("支付方式").assertDoesNotExist() // the server lists WeChat disabled
        back()
        server.wechatEnabled = true
        try {
            click("会员订阅")
            waitFor("¥98.00") // a tap while the plans load is ignored
            waitFor("微信支付")
            click("微信支付")
            tickAgreement()
            click("立即订阅")
            waitFor("请先安装微信后再使用微信支付") // the real SDK finds no WeChat
        } finally {
            server.wechatEnabled = false
        }

        val order = CloudStubServer.Order("wx-${user.userId}", user.userId, "yearly", 98.0)
        server.orders[order.orderId] = order
        PendingWechatPaymentStore.save(order.orderId, user.userId, "yearly")
        WeChatPayManager.onPayResponse(-2, null) // WeChat came back cancelled: the server is asked
        waitFor("已取消支付；如已扣款，会员状态会自动同步")
        assertNotNull(PendingWechatPaymentStore.getForUser(user.userId)) // still pending, not paid
        assertFalse(SubscriptionManager.isSubscribed)
    }

    @Test
    fun redeemShowsWrongFormUnknownCodeAndAMembershipNotActivated() {
        start()
        openPlans()
        click("兑换码")
        type("ab")
        click("兑换")
        waitFor("请输入 4–32 位字母、数字、横线或下划线")
        type("nope99")
        click("兑换")
        waitFor("折扣码无效或已被使用")
        type("vipyear") // a membership code: the stand-in activates none
        click("兑换")
        waitFor("会员兑换失败，请稍后重试")
        assertFalse(SubscriptionManager.isSubscribed)
    }

    @Test
    fun currentMembershipCardAndTheAgreement() {
        start(plan = "yearly")
        openPlans()
        waitFor("当前会员：年度会员")
        rule.onNodeWithText("到期时间：2099/01/01").assertExists()
        click("《会员服务协议》")
        waitFor("会员协议")
        back()
        waitFor("当前会员：年度会员")
    }

    @Test
    fun discountCodeScreenKeepsAValidCodeThatThePurchaseUses() {
        val user = start()!!
        click("设置")
        click("折扣码")
        type("ab")
        click("确定")
        waitFor("请输入正确的折扣码")
        type("nope99")
        click("确定")
        waitFor("折扣码无效或已被使用")
        type("teochew50")
        click("确定")
        waitFor("折扣码已激活，购买时将自动使用")
        assertEquals("TEOCHEW50", DiscountCodeManager.activeCode.value)

        back()
        click("会员订阅")
        waitFor("¥49.00")
        tickAgreement()
        click("立即订阅")
        waitFor("重复请求") // the real Alipay SDK's answer under Robolectric: unpaid
        assertEquals(49.0, server.orders.values.single { it.userId == user.userId }.amount, 0.001)
        assertFalse(SubscriptionManager.isSubscribed)
    }
}
