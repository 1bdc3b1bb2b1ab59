/*
 * Close-account verification channels, each paired with a fixed lowercase string.
 */
package com.learn.teochew.feature.account

enum class CloseAccountChannel(
    val apiValue: String,
) {
    PHONE("phone"),
    EMAIL("email"),
}
