package com.learn.teochew

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.learn.teochew.core.audio.AudioManager

class MainActivity : ComponentActivity() {
    /**
     * Order matters: the splash screen is installed before super.onCreate, and edge-to-edge is
     * enabled before the Compose content is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen 须在 super.onCreate 之前调用
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // Edge-to-Edge 以 Activity 为单位开启
        enableEdgeToEdge()

        // 挂载 Compose 根节点
        setContent { App() }
    }

    // The app's one screen activity: its visibility is the app's foreground state for AudioManager
    override fun onStart() { super.onStart(); AudioManager.setAppForeground(true) }
    override fun onStop() { super.onStop(); AudioManager.setAppForeground(false) }
}
