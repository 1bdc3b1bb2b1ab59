/*
 * Keeps the current subscription status in a state flow, restores it from shared preferences at
 * startup and saves every newly fetched status back there. `init` must run before `refresh` or
 * `clear`, because both write to the preferences that `init` sets up. After every status change
 * the selected accent is checked, so a VIP-only accent is dropped while the user is not
 * subscribed.
 */
package com.learn.teochew.core.data

import android.content.Context
import android.content.SharedPreferences

import com.learn.teochew.core.audio.AccentConfiguration
import com.learn.teochew.core.network.AccountApi
import com.learn.teochew.core.network.CloudFunctionClient
import com.learn.teochew.core.network.SubscriptionStatus

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object SubscriptionManager {
    private const val KEY_SUBSCRIPTION_INFO = "subscription_info"
    private lateinit var prefs: SharedPreferences

    private val _status = MutableStateFlow<SubscriptionStatus?>(null)
    val status: StateFlow<SubscriptionStatus?> = _status

    /**
     * A null status, either unknown or cleared, counts as not subscribed.
     */
    val isSubscribed: Boolean
        get() = status.value?.isSubscribed == true

    fun init(context: Context) {
        prefs = context.getSharedPreferences("teochew_prefs", Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_SUBSCRIPTION_INFO, null)
        // A cached status is used only while someone is logged in. Otherwise the stored entry is
        // removed, so it cannot carry over to the next account.
        if (UserManager.isLoggedIn && !json.isNullOrEmpty()) {
            _status.value = runCatching {
                // Cached JSON that cannot be decoded leaves the status null instead of failing
                // startup.
                CloudFunctionClient.json.decodeFromString<SubscriptionStatus>(json)
            }.getOrNull()
        } else {
            _status.value = null
            prefs.edit().remove(KEY_SUBSCRIPTION_INFO).apply()
        }
        enforceAccentAccess()
    }

    suspend fun refresh(userId: String): SubscriptionStatus {
        // If this call throws, the status and the cache stay as they were and the exception
        // reaches the caller.
        val latest = AccountApi.getSubscriptionStatus(userId)
        _status.value = latest
        enforceAccentAccess()
        prefs.edit()
            .putString(
                KEY_SUBSCRIPTION_INFO,
                CloudFunctionClient.json.encodeToString(SubscriptionStatus.serializer(), latest),
            )
            .apply()
        return latest
    }

    // Refreshes the status and ignores any failure.
    suspend fun refreshQuietly(userId: String) {
        runCatching { refresh(userId) }
    }

    fun clear() {
        _status.value = null
        prefs.edit().remove(KEY_SUBSCRIPTION_INFO).apply()
        enforceAccentAccess()
    }

    // Falls back to the default accent when a VIP-only accent is selected without a subscription.
    private fun enforceAccentAccess() {
        val accent = AccentConfiguration.accent(AppSettingsManager.accentId.value)
        if (!isSubscribed && accent.requiresVIP) {
            AppSettingsManager.updateAccent(AccentConfiguration.default.id)
        }
    }
}
