package com.learn.teochew

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun splashLeadsToHomeAndTheTabBarSwitchesTabs() {
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("潮语坊 · 潮汕话学习").assertExists()
        rule.mainClock.advanceTimeBy(2_000)
        rule.mainClock.autoAdvance = true
        rule.onNodeWithText("同意").performClick()
        rule.onNodeWithText("称呼").assertExists()
        screenshot("home")

        rule.onNodeWithText("搜索").performClick()
        rule.onNodeWithText("搜索词汇、对话...").assertExists()
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("深色模式").assertExists()
        rule.onNodeWithText("收藏").performClick()
        rule.onNodeWithText("搜索收藏内容").assertExists()
        rule.onNodeWithText("首页").performClick()
        rule.onNodeWithText("称呼").assertExists()
    }

    /** Draws the window into target/screens/<name>.png (what the README's start command shows). */
    private fun screenshot(name: String) {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").absoluteFile
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: $file")
    }
}
