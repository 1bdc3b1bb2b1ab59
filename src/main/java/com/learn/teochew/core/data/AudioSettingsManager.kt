/*
 * Holds playback preferences for category audio in the shared teochew_prefs file and mirrors them
 * into StateFlows for observers: whether Mandarin plays first, how often the Teochew audio
 * repeats, and the playback speed. init must run before any update because prefs is lateinit, and
 * it sanitises the stored values as it loads them. Each update sets the flow and then persists
 * with apply.
 */
package com.learn.teochew.core.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object AudioSettingsManager {
    private lateinit var prefs: SharedPreferences

    private val _playMandarinFirst = MutableStateFlow(false)
    val playMandarinFirst: StateFlow<Boolean> = _playMandarinFirst

    private val _teochewPlayCount = MutableStateFlow(1)
    val teochewPlayCount: StateFlow<Int> = _teochewPlayCount

    private val _playbackSpeed = MutableStateFlow(1f)
    val playbackSpeed: StateFlow<Float> = _playbackSpeed

    val availableSpeeds = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f)

    private const val KEY_MANDARIN_FIRST = "category_play_mandarin_first"
    private const val KEY_PLAY_COUNT = "category_teochew_play_count"
    private const val KEY_SPEED = "category_playback_speed"

    fun init(context: Context) {
        prefs = context.getSharedPreferences("teochew_prefs", Context.MODE_PRIVATE)
        _playMandarinFirst.value = prefs.getBoolean(KEY_MANDARIN_FIRST, false)
        // The stored count is clamped to 1..3, so a saved 0 loads as 1 and a saved 5 loads as 3.
        _teochewPlayCount.value = prefs.getInt(KEY_PLAY_COUNT, 1).coerceIn(1, 3)
        val savedSpeed = prefs.getFloat(KEY_SPEED, 1f)
        // A zero or negative stored speed falls back to 1x, while any positive value is kept as it
        // is.
        _playbackSpeed.value = if (savedSpeed > 0f) savedSpeed else 1f
    }

    fun updatePlayMandarinFirst(enabled: Boolean) {
        _playMandarinFirst.value = enabled
        prefs.edit().putBoolean(KEY_MANDARIN_FIRST, enabled).apply()
    }

    fun updateTeochewPlayCount(count: Int) {
        _teochewPlayCount.value = count.coerceIn(1, 3)
        // This writes the clamped flow value rather than the raw argument, so a request of 4 is
        // stored as 3.
        prefs.edit().putInt(KEY_PLAY_COUNT, _teochewPlayCount.value).apply()
    }

    fun updatePlaybackSpeed(speed: Float) {
        _playbackSpeed.value = speed
        prefs.edit().putFloat(KEY_SPEED, speed).apply()
    }
}
