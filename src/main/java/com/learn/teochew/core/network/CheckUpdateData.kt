/*
 * Carries the result of an app update check, decoded with kotlinx.serialization.
 */
package com.learn.teochew.core.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys still decode; the two latest-version fields then stay
 * null.
 */
@Serializable
data class CheckUpdateData(
    val hasUpdate: Boolean = false,
    val currentVersion: String = "",
    val latestVersion: String? = null,
    val latestVersionCode: Int? = null,
    val forceUpdate: Boolean = false,
    val updateContent: String = "",
    val downloadUrl: String = "",
    val minVersion: String = ""
)
