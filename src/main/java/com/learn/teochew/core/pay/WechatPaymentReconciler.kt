/*
 * Checks the server-side state of a WeChat payment order stored for a user and settles the local
 * record to match. One mutex serializes every reconcile call, so two callers never query or clear
 * a stored order at the same time. The order is polled up to the requested number of attempts,
 * with a pause between tries. Success, closed and failed statuses clear the stored order, and
 * success also refreshes the subscription.
 */
package com.learn.teochew.core.pay

import com.learn.teochew.core.data.SubscriptionManager
import com.learn.teochew.core.network.AccountApi
import com.learn.teochew.core.network.UserInfo
import com.learn.teochew.core.network.WechatPaymentStatusData
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object WechatPaymentReconciler {
    /**
     * 24 hours; older pending orders are dropped without a query.
     */
    private const val MAX_PENDING_AGE_MILLIS = 24 * 60 * 60 * 1000L
    /**
     * Attempts past the third reuse the last delay.
     */
    private val retryDelays = longArrayOf(1_500L, 3_000L, 6_000L)
    private val reconcileMutex = Mutex()

    suspend fun reconcileForUser(
        user: UserInfo,
        attempts: Int = 1,
        pendingOrder: PendingWechatPayment? = PendingWechatPaymentStore.getForUser(user.userId)
    ): WechatPaymentReconcileResult = reconcileMutex.withLock {
        val pending = pendingOrder ?: return WechatPaymentReconcileResult.NoPendingOrder
        // The other user's stored record is left untouched.
        if (pending.userId != user.userId) return WechatPaymentReconcileResult.NoPendingOrder

        val ageMillis = System.currentTimeMillis() - pending.createdAt
        // A non-positive timestamp counts as invalid and expires too.
        if (pending.createdAt <= 0L || ageMillis > MAX_PENDING_AGE_MILLIS) {
            PendingWechatPaymentStore.clear(pending.orderId)
            return WechatPaymentReconcileResult.Expired
        }

        val token = user.token?.takeIf(String::isNotBlank)
            ?: return WechatPaymentReconcileResult.Error(IllegalStateException("微信支付查单缺少登录凭据"))
        var lastError: Throwable? = null
        repeat(attempts.coerceAtLeast(1)) { index ->
            val response: WechatPaymentStatusData? = try {
                // Reset each try, so only the final attempt's failure is reported.
                lastError = null
                AccountApi.queryWechatPaymentOrder(
                    orderId = pending.orderId,
                    token = token
                )
            } catch (error: CancellationException) {
                // Rethrown so cancellation is not treated as a failed attempt that gets retried.
                throw error
            } catch (error: Exception) {
                lastError = error
                null
            }
            // A null response or any other status falls through to the next attempt.
            when (response?.status?.lowercase()) {
                "success" -> {
                    PendingWechatPaymentStore.clear(pending.orderId)
                    SubscriptionManager.refreshQuietly(user.userId)
                    return WechatPaymentReconcileResult.Success(
                        planType = response?.planType ?: pending.planType
                    )
                }

                "closed", "failed" -> {
                    PendingWechatPaymentStore.clear(pending.orderId)
                    return WechatPaymentReconcileResult.Closed
                }
            }
            // There is no wait after the last try; for example, 3 attempts wait 1.5 s and then 3
            // s.
            if (index < attempts.coerceAtLeast(1) - 1) {
                delay(retryDelays[minOf(index, retryDelays.lastIndex)])
            }
        }
        // The result is Error only if the final attempt threw.
        return lastError?.let { WechatPaymentReconcileResult.Error(it) } ?: WechatPaymentReconcileResult.Pending
    }

}
