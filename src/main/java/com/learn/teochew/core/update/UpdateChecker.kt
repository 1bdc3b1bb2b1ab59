/*
 * Asks the server whether a newer app version exists and publishes the outcome as an UpdatePrompt
 * for the UI. A launch check runs only after init, and only if no check has been recorded for
 * today. A mutex serialises checks, so concurrent callers cannot interleave prompt and date
 * updates. Silent checks publish only an available update, never an up-to-date result or an error.
 */
package com.learn.teochew.core.update

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import com.learn.teochew.core.network.AccountApi
import com.learn.teochew.core.network.CheckUpdateData
import com.learn.teochew.core.network.toUserMessage

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object UpdateChecker {

    private const val PREFS_NAME = "teochew_update_checker"
    private const val KEY_LAST_CHECK_DATE = "lastUpdateCheckDate"

    private lateinit var prefs: SharedPreferences
    private val mutex = Mutex()
    private val dateFormatter = DateTimeFormatter.ISO_LOCAL_DATE

    private val _prompt = MutableStateFlow<UpdatePrompt?>(null)
    val prompt: StateFlow<UpdatePrompt?> = _prompt

    fun init(context: Context) {
        prefs = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Sent to the server as the installed version. It is also shown when the reply leaves its
     * current version blank.
     */
    fun currentVersion(): String {
        return "2.9.0"
    }

    suspend fun checkUpdateOnAppLaunch() {
        if (!::prefs.isInitialized) return
        if (!shouldCheckUpdateToday()) return
        checkForUpdate(silent = true, recordDailyCheck = true)
    }

    suspend fun checkForUpdate(
        silent: Boolean = false,
        recordDailyCheck: Boolean = false
    ): CheckUpdateData? {
        mutex.withLock {
            return try {
                val result = AccountApi.checkUpdate(currentVersion())
                if (result.hasUpdate) {
                    _prompt.value = UpdatePrompt.Available(result)
                    // A forced update does not record the day, so every launch checks again and
                    // shows the forced prompt again.
                    if (recordDailyCheck && !result.forceUpdate) {
                        markUpdateCheckedToday()
                    }
                } else {
                    clearUpdatePrompt()
                    if (recordDailyCheck) markUpdateCheckedToday()
                    if (!silent) {
                        // Reached only on a non-silent check. A launch check that finds no update
                        // leaves the prompt cleared.
                        _prompt.value = UpdatePrompt.Latest(result.currentVersion.ifBlank { currentVersion() })
                    }
                }
                result
            } catch (e: CancellationException) {
                // Rethrown so a cancelled check stops and is not shown as a failure.
                throw e
            } catch (e: Exception) {
                if (!silent) {
                    _prompt.value = UpdatePrompt.Error(e.toUserMessage())
                }
                null
            }
        }
    }

    fun dismissPrompt() {
        val currentPrompt = _prompt.value
        // A forced-update prompt cannot be dismissed; any other prompt is cleared.
        if (currentPrompt is UpdatePrompt.Available && currentPrompt.info.forceUpdate) {
            return
        }
        _prompt.value = null
    }

    private fun shouldCheckUpdateToday(): Boolean {
        val today = LocalDate.now().format(dateFormatter)
        val lastCheckDate = prefs.getString(KEY_LAST_CHECK_DATE, null)
        // Compares ISO local-date strings, so a missing key (null) or any other day means a check
        // is due.
        return lastCheckDate != today
    }

    private fun markUpdateCheckedToday() {
        prefs.edit {
            putString(KEY_LAST_CHECK_DATE, LocalDate.now().format(dateFormatter))
        }
    }

    private fun clearUpdatePrompt() {
        _prompt.value = null
    }
}
