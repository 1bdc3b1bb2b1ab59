package com.learn.teochew.core.pay

import android.app.Activity
import com.alipay.sdk.app.PayTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object AlipayHelper {

    const val STATUS_SUCCESS = "9000"
    const val STATUS_CANCELLED = "6001"

    /**
     * Invoke Alipay SDK to process an order string.
     * Runs on Dispatchers.IO because the SDK call blocks.
     *
     * @param activity Activity context required by Alipay SDK
     * @param orderInfo order string passed to the Alipay SDK
     * @return Raw map from Alipay SDK: resultStatus, result, memo (empty if the SDK returned none)
     */
    suspend fun pay(activity: Activity, orderInfo: String): Map<String, String> =
        withContext(Dispatchers.IO) {
            // payV2 may return null; the empty map then reads as a failure in buildPaymentResult.
            PayTask(activity).payV2(orderInfo, true) ?: emptyMap()
        }

    /**
     * Wrap Alipay SDK raw result into a JsonObject shaped like uni.requestPayment result data.
     *
     * uni requestPayment success:  { errMsg: "requestPayment:ok", rawdata: "<json>" }
     * uni requestPayment fail:     { errMsg: "requestPayment:fail", fail_reason: "..." }
     * Alipay resultStatus=="9000" means success.
     */
    fun buildPaymentResult(payResult: Map<String, String>): JsonObject {
        // A missing status becomes an empty string, which never matches STATUS_SUCCESS.
        val resultStatus = payResult["resultStatus"] ?: ""
        // rawdata holds the SDK fields re-encoded as a JSON string, not a nested object.
        val rawdata = buildJsonObject {
            put("resultStatus", resultStatus)
            put("result", payResult["result"] ?: "")
            put("memo", payResult["memo"] ?: "")
        }.toString()

        return buildJsonObject {
            put("rawdata", rawdata)
            if (resultStatus == STATUS_SUCCESS) {
                put("errMsg", "requestPayment:ok")
            } else {
                put("errMsg", "requestPayment:fail")
                // The fixed message is used only when memo is absent; an empty memo is kept.
                put("fail_reason", payResult["memo"] ?: "支付失败")
            }
        }
    }
}
