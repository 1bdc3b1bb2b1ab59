/*
 * Outcomes of a version check shown to the UI: an available update, the current version, or an
 * error message.
 */
package com.learn.teochew.core.update

import com.learn.teochew.core.network.CheckUpdateData

sealed interface UpdatePrompt {
    data class Available(val info: CheckUpdateData) : UpdatePrompt
    data class Latest(val version: String) : UpdatePrompt
    data class Error(val message: String) : UpdatePrompt
}
