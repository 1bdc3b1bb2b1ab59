package com.learn.teochew.core.pay

/**
 * 微信支付订单对账的结果。
 */
sealed interface WechatPaymentReconcileResult {
    /** 已成功入账，附带套餐类型 [planType]。 */
    data class Success(val planType: String?) : WechatPaymentReconcileResult

    /** 订单已关闭。 */
    data object Closed : WechatPaymentReconcileResult

    /** 订单已过期。 */
    data object Expired : WechatPaymentReconcileResult

    /** 订单仍未到终态。 */
    data object Pending : WechatPaymentReconcileResult

    /** 没有待确认的订单。 */
    data object NoPendingOrder : WechatPaymentReconcileResult

    /** 对账过程中出错。 */
    data class Error(val cause: Throwable) : WechatPaymentReconcileResult
}
