/*
 * Remembers one active discount code in teochew_prefs, normalised to trimmed upper case, and
 * publishes it as a nullable StateFlow in which null means there is no code.
 * AppSettingsManager.init calls init here, and init must run before save or clear.
 */
package com.learn.teochew.core.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object DiscountCodeManager {
    private lateinit var prefs: SharedPreferences

    private val _activeCode = MutableStateFlow<String?>(null)
    val activeCode: StateFlow<String?> = _activeCode

    private const val PREFS_NAME = "teochew_prefs"
    private const val KEY_DISCOUNT_CODE = "active_discount_code"

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val saved = prefs.getString(KEY_DISCOUNT_CODE, null)?.trim()?.uppercase()
        // A stored blank or whitespace-only value loads as null rather than as an empty code.
        _activeCode.value = saved?.takeIf { it.isNotEmpty() }
    }

    fun save(code: String) {
        val normalized = code.trim().uppercase()
        // Saving blank input such as "  " behaves like clear and removes the stored key.
        if (normalized.isEmpty()) {
            clear()
            return
        }
        _activeCode.value = normalized
        prefs.edit().putString(KEY_DISCOUNT_CODE, normalized).apply()
    }

    fun clear() {
        _activeCode.value = null
        prefs.edit().remove(KEY_DISCOUNT_CODE).apply()
    }
}
