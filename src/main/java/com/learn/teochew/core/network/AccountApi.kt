/*
 * Wraps account, verification, subscription, payment and update requests as named cloud function
 * calls through CloudFunctionClient.call. Each method builds a JSON body with buildJsonObject,
 * makes one call and, where it returns something, decodes the resulting JSON element with
 * CloudFunctionClient.json. Some methods forward a token argument to call and the rest omit it.
 * The three close-account methods fall back to default results when decoding fails, while the
 * other decoders let the serialization exception reach the caller. The object holds no state, so
 * methods can be called in any order.
 */
package com.learn.teochew.core.network

import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put

object AccountApi {
    suspend fun login(email: String, password: String): UserInfo =
        CloudFunctionClient.call("user-login", buildJsonObject {
            put("email", email)
            put("password", password)
        }).let { CloudFunctionClient.json.decodeFromJsonElement<UserInfo>(it) }

    /**
     * The type defaults to "register", and the response of call is discarded.
     */
    suspend fun sendVerificationCode(email: String, type: String = "register") {
        CloudFunctionClient.call("send-verification-code", buildJsonObject {
            put("email", email)
            put("type", type)
        })
    }

    suspend fun sendPhoneVerificationCode(phone: String): SmsVerificationCodeData {
        val data = CloudFunctionClient.call("send-sms-code", buildJsonObject {
            put("phone", phone)
            // The type is fixed to "login", whereas sendCloseAccountSmsCode sends "closeAccount"
            // to the same send-sms-code function.
            put("type", "login")
        })
        return CloudFunctionClient.json.decodeFromJsonElement(SmsVerificationCodeData.serializer(), data)
    }

    suspend fun sendCloseAccountEmailCode(
        token: String,
        email: String? = null
    ): EmailVerificationCodeData {
        // Uses the same send-verification-code function as sendVerificationCode, selected here by
        // the type "closeAccount" and sent with the token.
        val data = CloudFunctionClient.call("send-verification-code", buildJsonObject {
            put("type", "closeAccount")
            // A null or blank email leaves the key out rather than sending an empty value, so
            // email = "  " sends only {"type":"closeAccount"}.
            email?.takeIf { it.isNotBlank() }?.let { put("email", it) }
        }, token = token)
        // Only decoding is inside runCatching, so a body that does not decode yields
        // EmailVerificationCodeData(), while an exception from call itself still propagates.
        return runCatching {
            CloudFunctionClient.json.decodeFromJsonElement<EmailVerificationCodeData>(data)
        }.getOrDefault(EmailVerificationCodeData())
    }

    suspend fun sendCloseAccountSmsCode(
        token: String,
        phone: String? = null
    ): SmsVerificationCodeData {
        val data = CloudFunctionClient.call("send-sms-code", buildJsonObject {
            put("type", "closeAccount")
            // As with the email variant, a null or blank phone omits the key entirely.
            phone?.takeIf { it.isNotBlank() }?.let { put("phone", it) }
        }, token = token)
        return runCatching {
            CloudFunctionClient.json.decodeFromJsonElement<SmsVerificationCodeData>(data)
        }.getOrDefault(SmsVerificationCodeData())
    }

    suspend fun closeAccount(
        token: String,
        channel: String,
        verificationCode: String
    ): CloseAccountData {
        val data = CloudFunctionClient.call("close-account", buildJsonObject {
            put("channel", channel)
            put("verificationCode", verificationCode)
        }, token = token)
        // A response that fails to decode becomes CloseAccountData(true), so the caller gets that
        // value rather than an exception once call has returned.
        return runCatching {
            CloudFunctionClient.json.decodeFromJsonElement<CloseAccountData>(data)
        }.getOrDefault(CloseAccountData(true))
    }

    suspend fun phoneLogin(phone: String, verificationCode: String): UserInfo {
        val data = CloudFunctionClient.call("phone-login", buildJsonObject {
            put("phone", phone)
            put("verificationCode", verificationCode)
            // agreementAccepted is sent as true on every phone login and is not a parameter.
            put("agreementAccepted", true)
        })
        return CloudFunctionClient.json.decodeFromJsonElement(UserInfo.serializer(), data)
    }

    suspend fun register(email: String, username: String, password: String, verificationCode: String): RegisterData {
        val data = CloudFunctionClient.call("user-register", buildJsonObject {
            put("email", email)
            put("username", username)
            put("password", password)
            put("verificationCode", verificationCode)
        })
        return CloudFunctionClient.json.decodeFromJsonElement(RegisterData.serializer(), data)
    }

    suspend fun resetPassword(email: String, newPassword: String, verificationCode: String) {
        // The response is ignored, so the method returns nothing on success.
        CloudFunctionClient.call("reset-password-simple", buildJsonObject {
            put("email", email)
            put("newPassword", newPassword)
            put("verificationCode", verificationCode)
        })
    }

    suspend fun getSubscriptionPlans(): List<SubscriptionPlan> {
        // subscription-service picks its operation from the action field, and
        // getSubscriptionStatus calls the same function with a different action.
        val data = CloudFunctionClient.call("subscription-service", buildJsonObject {
            put("action", "getSubscriptionPlans")
        })
        // Only the plans list of the decoded wrapper is returned.
        return CloudFunctionClient.json.decodeFromJsonElement<SubscriptionPlansData>(data).plans
    }

    suspend fun validateDiscountCode(code: String, token: String? = null): DiscountCodeValidationData {
        val data = CloudFunctionClient.call("validate-discount-code", buildJsonObject {
            // The code is normalized before sending, so " save10 " goes out as "SAVE10", and a
            // null token is passed through to call unchanged.
            put("code", code.trim().uppercase())
        }, token = token)
        return CloudFunctionClient.json.decodeFromJsonElement(DiscountCodeValidationData.serializer(), data)
    }

    suspend fun getSubscriptionStatus(userId: String): SubscriptionStatus {
        val data = CloudFunctionClient.call("subscription-service", buildJsonObject {
            put("action", "getSubscriptionStatus")
            put("userId", userId)
        })
        return CloudFunctionClient.json.decodeFromJsonElement(SubscriptionStatus.serializer(), data)
    }

    suspend fun createPaymentOrder(planType: String, userId: String, discountCode: String? = null): PaymentOrderData {
        val data = CloudFunctionClient.call("create-payment-order", buildJsonObject {
            put("planType", planType)
            put("userId", userId)
            // Blank codes are omitted, but unlike validateDiscountCode there is no trimming or
            // uppercasing here, so " save10" is sent as written.
            discountCode?.takeIf { it.isNotBlank() }?.let { put("discountCode", it) }
        })
        return CloudFunctionClient.json.decodeFromJsonElement(PaymentOrderData.serializer(), data)
    }

    suspend fun confirmPayment(orderId: String, paymentResult: JsonObject): ConfirmPaymentData {
        val data = CloudFunctionClient.call("confirm-payment", buildJsonObject {
            put("orderId", orderId)
            // paymentResult is nested as a JSON object inside the body, not flattened into it.
            put("paymentResult", paymentResult)
        })
        return CloudFunctionClient.json.decodeFromJsonElement(ConfirmPaymentData.serializer(), data)
    }

    suspend fun getPaymentChannels(appVersion: String): PaymentChannelsData {
        val data = CloudFunctionClient.call("get-payment-channels", buildJsonObject {
            // The platform is "android" here, while checkUpdate sends "app".
            put("platform", "android")
            put("appVersion", appVersion)
        })
        return CloudFunctionClient.json.decodeFromJsonElement(PaymentChannelsData.serializer(), data)
    }

    suspend fun createWechatPaymentOrder(
        planType: String,
        token: String,
        discountCode: String? = null,
        clientRequestId: String = UUID.randomUUID().toString()
    ): WechatPaymentOrderData {
        val data = CloudFunctionClient.call("create-wechat-payment-order", buildJsonObject {
            put("planType", planType)
            put("clientRequestId", clientRequestId)
            put("platform", "android")
            // appVersion is a fixed literal here, whereas getPaymentChannels takes it as a
            // parameter.
            put("appVersion", "2.9.0")
            discountCode?.takeIf { it.isNotBlank() }?.let { put("discountCode", it) }
        }, token = token)
        return CloudFunctionClient.json.decodeFromJsonElement(WechatPaymentOrderData.serializer(), data)
    }

    suspend fun queryWechatPaymentOrder(orderId: String, token: String): WechatPaymentStatusData {
        val data = CloudFunctionClient.call("query-wechat-payment-order", buildJsonObject {
            // The body carries only orderId, and the token is passed separately to call.
            put("orderId", orderId)
        }, token = token)
        return CloudFunctionClient.json.decodeFromJsonElement(WechatPaymentStatusData.serializer(), data)
    }

    suspend fun checkUpdate(currentVersion: String): CheckUpdateData {
        val data = CloudFunctionClient.call("check-update", buildJsonObject {
            put("currentVersion", currentVersion)
            put("platform", "app")
        })
        return CloudFunctionClient.json.decodeFromJsonElement(CheckUpdateData.serializer(), data)
    }
}
