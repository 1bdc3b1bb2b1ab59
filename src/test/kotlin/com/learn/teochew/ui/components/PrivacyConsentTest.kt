/*
 * Checks the privacy consent dialog shown when MainActivity starts. Declining opens a warning, and
 * that warning's exit finishes the activity without recording consent. Agreeing from the warning
 * closes it, and PrivacyConsentManager then reports consent. Each test starts a new activity
 * through the rule.
 */
package com.learn.teochew.ui.components

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.learn.teochew.MainActivity
import com.learn.teochew.core.privacy.PrivacyConsentManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PrivacyConsentTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun decliningWarnsAndItsExitClosesTheApp() {
        rule.onNodeWithText("服务协议和隐私政策").assertExists()
        rule.onNodeWithText("暂不同意").performClick()
        rule.onNodeWithText("温馨提示").assertExists()
        rule.onNodeWithText("退出应用").performClick()
        assertTrue(rule.activity.isFinishing)
        assertFalse(PrivacyConsentManager.isAgreed())
    }

    @Test
    fun agreeingAfterTheWarningRecordsConsent() {
        // Starts from the warning, so consent must still be possible after a first refusal.
        rule.onNodeWithText("暂不同意").performClick()
        rule.onNodeWithText("同意并继续").performClick()
        rule.onNodeWithText("温馨提示").assertDoesNotExist()
        assertTrue(PrivacyConsentManager.isAgreed())
    }
}
