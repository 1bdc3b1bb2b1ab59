/*
 * Keeps at most one pending WeChat order in private SharedPreferences, so it persists across
 * restarts until cleared. init must run first, since prefs is lateinit. Each save overwrites the
 * previous order, and getForUser returns it only to the user who saved it.
 */
package com.learn.teochew.core.pay

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

object PendingWechatPaymentStore {

    private const val KEY_ORDER_ID = "order_id"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_PLAN_TYPE = "plan_type"
    private const val KEY_CREATED_AT = "created_at"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("pending_wechat_payment", Context.MODE_PRIVATE)
    }

    fun save(orderId: String, userId: String, planType: String) {
        // commit = true writes synchronously, so the order is on disk before save returns.
        prefs.edit(commit = true) {
            putString(KEY_ORDER_ID, orderId)
            putString(KEY_USER_ID, userId)
            putString(KEY_PLAN_TYPE, planType)
            putLong(KEY_CREATED_AT, System.currentTimeMillis())
        }
    }

    fun getForUser(userId: String): PendingWechatPayment? {
        val orderId = prefs.getString(KEY_ORDER_ID, null) ?: return null
        val savedUserId = prefs.getString(KEY_USER_ID, null) ?: return null
        if (savedUserId != userId) return null
        return PendingWechatPayment(
            orderId = orderId,
            userId = savedUserId,
            planType = prefs.getString(KEY_PLAN_TYPE, "") ?: "",
            createdAt = prefs.getLong(KEY_CREATED_AT, 0L),
        )
    }

    fun clear(orderId: String? = null) {
        // Given an orderId, this clears only when it matches the stored order, so clearing an
        // older order leaves a newer one intact; null clears unconditionally.
        if (orderId != null && prefs.getString(KEY_ORDER_ID, null) != orderId) return
        prefs.edit(commit = true) { clear() }
    }
}
