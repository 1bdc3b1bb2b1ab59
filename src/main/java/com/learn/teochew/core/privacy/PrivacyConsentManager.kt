/*
 * Stores whether the user accepted the privacy terms in a preferences file of its own and mirrors
 * the value into a StateFlow for observers. init must run first, because it loads the stored flag
 * into the flow. agree writes the flag before it publishes true.
 */
package com.learn.teochew.core.privacy

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 隐私协议同意状态管理器。
 *
 * 使用独立的 SharedPreferences 文件。
 */
object PrivacyConsentManager {

    private const val PREFS_NAME = "teochew_privacy_consent"
    private const val KEY_AGREED = "privacy_agreed"

    private lateinit var prefs: SharedPreferences

    private val _hasAgreed = MutableStateFlow(false)
    val hasAgreed: StateFlow<Boolean> = _hasAgreed

    fun init(context: Context) {
        prefs = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        _hasAgreed.value = prefs.getBoolean(KEY_AGREED, false)
    }

    /**
     * Returns false instead of failing when init has not run. It reads storage, not the flow.
     */
    fun isAgreed(): Boolean = ::prefs.isInitialized && prefs.getBoolean(KEY_AGREED, false)

    fun agree() {
        prefs.edit { putBoolean(KEY_AGREED, true) }
        _hasAgreed.value = true
    }
}
