package com.learn.teochew.ui.components

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.learn.teochew.CloudStandIn
import com.learn.teochew.MainActivity
import com.learn.teochew.stubs.CloudStubServer
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class UpdateDialogTest {
    /**
     * Order 0 wraps the compose rule, so its after step runs once the activity is torn down and
     * drains the Robolectric main looper of work still posted.
     */
    @get:Rule(order = 0)
    val idleMainLooperAfterTest = object : ExternalResource() {
        override fun after() = shadowOf(Looper.getMainLooper()).idle()
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    private val server = CloudStandIn.start()

    private fun agreeAndWaitFor(text: String) {
        // The clock does not move on its own, so it is advanced 2 s before the consent button is
        // clicked.
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText("同意").performClick()
        waitFor(text)
    }

    /**
     * Polls for up to 5 s. Each poll advances the test clock 100 ms so pending coroutine work and
     * recomposition can run. With shown = false it waits for the text to disappear instead.
     */
    private fun waitFor(text: String, shown: Boolean = true) = rule.waitUntil(5_000) {
        rule.mainClock.advanceTimeBy(100)
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == shown
    }

    /**
     * Invokes the node's click action directly instead of injecting a touch gesture.
     */
    private fun checkFromSettings() = rule.onNodeWithText("检查更新").performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun launchCheckAfterConsentShowsANewReleaseThatLaterDismisses() {
        server.latestRelease = CloudStubServer.Release("3.0.0", notes = "新增闯关练习")
        // The dialog text joins the version line and the release notes with a blank line.
        agreeAndWaitFor("发现新版本 3.0.0\n\n新增闯关练习")
        rule.onNodeWithText("稍后再说").performClick()
        waitFor("发现新版本", shown = false)
    }

    @Test
    fun aForcedUpdateCannotBeDismissedAndOpensItsDownload() {
        server.latestRelease = CloudStubServer.Release("3.1.0", force = true, downloadUrl = "https://download.example/app.apk")
        agreeAndWaitFor("立即更新")
        // A forced update offers no way to dismiss it.
        rule.onNodeWithText("稍后再说").assertDoesNotExist()
        rule.onNodeWithText("立即更新").performClick()
        // Robolectric records started activities instead of launching them, so the intent can be
        // inspected here.
        val started = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://download.example/app.apk", started.dataString)
        // The forced dialog stays up after its button is used.
        rule.onNodeWithText("立即更新").assertExists()
    }

    @Test
    fun settingsCheckShowsLatestOrTheError() {
        agreeAndWaitFor("首页")
        rule.onNodeWithText("设置").performClick()
        checkFromSettings()
        waitFor("当前已是最新版本 2.9.0")
        rule.onNodeWithText("好").performClick()
        waitFor("当前已是最新版本 2.9.0", shown = false)

        // Points the cloud URL at port 1 on localhost so that the next check cannot connect.
        System.setProperty("teochew.cloud.url", "http://localhost:1")
        checkFromSettings()
        waitFor("检查失败")
        rule.onNodeWithText("网络连接失败，请检查网络后重试").assertExists()
    }
}
