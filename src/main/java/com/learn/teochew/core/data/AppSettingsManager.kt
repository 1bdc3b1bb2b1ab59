/*
 * Keeps three app-wide settings (audio auto-play, dark mode and accent id) in the shared
 * teochew_prefs file and exposes each as a StateFlow so observers see changes at once. init must
 * run before any update call because prefs is lateinit; it loads the saved values and also
 * initialises DiscountCodeManager against the same file. Each update sets the flow first and then
 * persists the value asynchronously with apply.
 */
package com.learn.teochew.core.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object AppSettingsManager {
    private lateinit var prefs: SharedPreferences

    private val _autoPlayAudio = MutableStateFlow(true)
    val autoPlayAudio: StateFlow<Boolean> = _autoPlayAudio

    private val _darkMode = MutableStateFlow(false)
    val darkMode: StateFlow<Boolean> = _darkMode

    // 存储当前选择的口音标识
    private val _accentId = MutableStateFlow("huilai")
    
    val accentId: StateFlow<String> = _accentId

    private const val KEY_AUTO_PLAY = "app_auto_play_audio"
    private const val KEY_DARK_MODE = "app_enable_dark_mode"
    private const val KEY_ACCENT_ID = "app_accent_id"

    fun init(context: Context) {
        prefs = context.getSharedPreferences("teochew_prefs", Context.MODE_PRIVATE)
        _autoPlayAudio.value = prefs.getBoolean(KEY_AUTO_PLAY, true)
        _darkMode.value = prefs.getBoolean(KEY_DARK_MODE, false)
        // The elvis keeps the accent non-null, because getString is typed as nullable even when a
        // default is given.
        _accentId.value = prefs.getString(KEY_ACCENT_ID, "huilai") ?: "huilai"
        DiscountCodeManager.init(context)
    }

    fun updateAutoPlayAudio(enabled: Boolean) {
        _autoPlayAudio.value = enabled
        prefs.edit().putBoolean(KEY_AUTO_PLAY, enabled).apply()
    }

    fun updateDarkMode(enabled: Boolean) {
        _darkMode.value = enabled
        prefs.edit().putBoolean(KEY_DARK_MODE, enabled).apply()
    }

    fun updateAccent(id: String) {
        _accentId.value = id
        prefs.edit().putString(KEY_ACCENT_ID, id).apply()
    }
}
