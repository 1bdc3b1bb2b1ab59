/*
 * Holds the current user in a StateFlow backed by the teochew_prefs file. init must run before
 * login or logout, because prefs is lateinit. init gives the uni-app migrator the first chance; a
 * migrated user is saved through login, and otherwise the saved JSON is restored only when the
 * logged-in flag is true. logout clears both keys and then calls SubscriptionManager.clear().
 */
package com.learn.teochew.core.data

import android.content.Context
import android.content.SharedPreferences
import com.learn.teochew.core.network.CloudFunctionClient
import com.learn.teochew.core.network.UserInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object UserManager {
    private const val KEY_USER_INFO    = "user_info"
    private const val KEY_IS_LOGGED_IN = "is_logged_in"

    private lateinit var prefs: SharedPreferences
    private val _userInfo = MutableStateFlow<UserInfo?>(null)
    val userInfo: StateFlow<UserInfo?> = _userInfo

    /**
     * The answer comes from the in-memory flow, so corrupt saved JSON reads as logged out even if
     * the flag in prefs is true.
     */
    val isLoggedIn: Boolean get() = _userInfo.value != null

    fun init(context: Context) {
        prefs = context.getSharedPreferences("teochew_prefs", Context.MODE_PRIVATE)
        // Returning early skips the prefs read, because login has already written the migrated
        // user to both keys.
        UniAppLoginMigrator.migrateIfNeeded(context, prefs)?.let { migrated ->
            login(migrated)
            return
        }
        val json = prefs.getString(KEY_USER_INFO, null)
        val loggedIn = prefs.getBoolean(KEY_IS_LOGGED_IN, false)
        if (loggedIn && !json.isNullOrEmpty()) {
            // Undecodable JSON leaves the user null but does not clear the stored keys.
            _userInfo.value = runCatching {
                CloudFunctionClient.json.decodeFromString(UserInfo.serializer(), json)
            }.getOrNull()
        }
    }

    fun login(info: UserInfo) {
        _userInfo.value = info
        prefs.edit()
            .putString(KEY_USER_INFO, CloudFunctionClient.json.encodeToString(UserInfo.serializer(), info))
            .putBoolean(KEY_IS_LOGGED_IN, true)
            .apply()
    }

    fun logout() {
        _userInfo.value = null
        prefs.edit()
            .remove(KEY_USER_INFO)
            .putBoolean(KEY_IS_LOGGED_IN, false)
            .apply()
        SubscriptionManager.clear()
    }
}
