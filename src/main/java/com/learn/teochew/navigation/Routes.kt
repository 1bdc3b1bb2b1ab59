/*
 * Holds the navigation route patterns, with brace placeholders for arguments, and builder
 * functions that fill those placeholders to make concrete route strings. Path arguments are
 * inserted as given, while the reset-password email is URL-encoded first.
 */
package com.learn.teochew.navigation

import android.net.Uri

object Routes {
    const val SPLASH = "splash"
    const val MAIN = "main"
    /**
     * The argument is an optional query parameter, and login() always fills it with "true" or
     * "false".
     */
    const val LOGIN = "login?continueToSubscription={continueToSubscription}"
    const val RESET_PASSWORD = "resetPassword?email={email}"
    const val CATEGORY_DETAIL = "categoryDetail/{topic}/{categoryId}"
    const val POETRY_DETAIL = "poetryDetail/{categoryId}"
    const val PROVERB_DETAIL = "proverbDetail/{categoryId}"
    const val LETTER_DETAIL = "letterDetail/{letterId}"
    const val CHALLENGE = "challenge"
    const val TONGUE_TWISTERS = "tongueTwisters"
    const val CULTURE = "culture"
    const val ACCOUNT = "account"
    const val SUBSCRIPTION = "subscription"
    const val CLAIM_MEMBERSHIP = "claimMembership"
    const val DISCOUNT_CODE = "discountCode"
    const val CLOSE_ACCOUNT = "closeAccount"
    const val ACCENT_SELECTION = "accentSelection"
    const val AUDIO_SETTINGS = "audioSettings"
    const val ABOUT = "about"
    const val MEMBERSHIP_AGREEMENT = "membershipAgreement"

    /**
     * The values are interpolated raw, so each must be a single path segment without '/' to match
     * CATEGORY_DETAIL.
     */
    fun categoryDetail(topic: String, categoryId: String) = "categoryDetail/$topic/$categoryId"
    fun poetryDetail(categoryId: String) = "poetryDetail/$categoryId"
    fun proverbDetail(categoryId: String) = "proverbDetail/$categoryId"
    fun letterDetail(letterId: Int) = "letterDetail/$letterId"
    fun login(continueToSubscription: Boolean = false): String = "login?continueToSubscription=$continueToSubscription"
    fun resetPassword(email: String): String {
        return "resetPassword?email=${Uri.encode(email)}"
    }
}
