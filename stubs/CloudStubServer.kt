// Stand-in for the app's cloud backend, which cannot be had: a small HTTP server that answers every
// cloud function AccountApi calls, with its state in memory. POST /<function> with the JSON body and
// `Authorization: Bearer <token>`; the reply is {"code": 200 | error code, "message": …, "data": …}.
// Verification codes are "sent" by writing them to the log. Sign-in and billing are stand-ins: every
// account is unpaid and no order is ever paid; only test code may mark a user paid (User.plan).
package com.learn.teochew.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Starts the stand-in on localhost: `main(port)`, port 8080 when none is given. */
fun main(args: Array<String>) {
    val server = CloudStubServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Cloud stand-in listening on http://localhost:${server.port}/ (-Dteochew.cloud.url points the app here)")
}

class CloudStubServer(port: Int = 0, private val log: (String) -> Unit = ::println) {
    class User(val userId: String, val email: String, val phone: String, val username: String, var password: String) {
        /** Paid plan ("monthly"/"yearly"/"lifetime"): nothing in the server sets it; only tests do. */
        var plan: String? = null
        var expireTime: String? = null
    }
    class Code(val code: String, val sentAt: Long, val expiresAt: Long)
    class Order(val orderId: String, val userId: String, val planType: String, val amount: Double)
    private class Plan(val planType: String, val price: Double, val name: String, val days: Int)
    private class Failure(val code: Int, override val message: String) : Exception(message)

    val users = mutableListOf<User>()
    /** Session token → userId. */
    val sessions = mutableMapOf<String, String>()
    /** "type:target" (e.g. "register:a@b.cn", "login:13800000000") → the last code sent. */
    val codes = mutableMapOf<String, Code>()
    val orders = mutableMapOf<String, Order>()

    private val plans = listOf(
        Plan("monthly", 18.0, "月度会员", 30), Plan("yearly", 98.0, "年度会员", 365), Plan("lifetime", 198.0, "终身会员", 0),
    )
    /** Discount code → share of the price to pay. */
    private val discounts = mapOf("SPRING20" to 0.8, "TEOCHEW50" to 0.5)
    /** The newest release that check-update announces; tests publish another one. */
    var latestRelease = Release("2.9.0")

    data class Release(val version: String, val notes: String = "", val force: Boolean = false, val downloadUrl: String = "")
    /** Membership code → its plan: known, but this stand-in activates none. */
    private val membershipCodes = mapOf("VIPYEAR" to "yearly")
    /** Whether the WeChat channel is listed as enabled; off unless a test turns it on. */
    var wechatEnabled = false

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    fun start() = apply {
        server.createContext("/") { handle(it) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" }).jsonObject
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val data = synchronized(this) { call(exchange.requestURI.path.trim('/'), body, token) }
            buildJsonObject { put("code", 200); put("message", "ok"); put("data", data) }
        } catch (e: Failure) {
            buildJsonObject { put("code", e.code); put("message", e.message) }
        } catch (e: Exception) {
            buildJsonObject { put("code", 400); put("message", "请求无效：${e.message}") }
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun fail(code: Int, message: String): Nothing = throw Failure(code, message)

    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull.orEmpty()

    private fun call(name: String, b: JsonObject, token: String?): JsonElement = when (name) {
        "user-login" -> {
            val user = users.find { it.email.isNotEmpty() && it.email == b.str("email") }
            if (user == null || user.password != b.str("password")) fail(400, "邮箱或密码错误")
            session(user)
        }
        "send-verification-code" -> {
            val type = b.str("type")
            val email = if (type == "closeAccount") user(token).email else b.str("email")
            when (type) {
                "register" -> if (users.any { it.email == email }) fail(409, "该邮箱已注册")
                "resetPassword" -> if (users.none { it.email == email }) fail(404, "该邮箱未注册")
                "closeAccount" -> if (email.isEmpty()) fail(400, "当前账号未绑定邮箱")
                else -> fail(400, "不支持的验证码类型")
            }
            send(type, email, minutes = 10)
            buildJsonObject { put("expireTime", 10) }
        }
        "send-sms-code" -> {
            val type = b.str("type")
            val phone = if (type == "closeAccount") user(token).phone else b.str("phone")
            if (!Regex("1\\d{10}").matches(phone)) fail(400, "手机号格式不正确")
            if (type != "login" && type != "closeAccount") fail(400, "不支持的验证码类型")
            send(type, phone, minutes = 5)
            buildJsonObject { put("expireTime", 5); put("retryAfter", 60) }
        }
        "phone-login" -> {
            if (b["agreementAccepted"]?.jsonPrimitive?.booleanOrNull != true) fail(400, "请先同意服务协议和隐私政策")
            val phone = b.str("phone")
            check("login", phone, b.str("verificationCode"))
            val user = users.find { it.phone == phone }
                ?: User(UUID.randomUUID().toString(), "", phone, "用户${phone.takeLast(4)}", "").also { users += it }
            session(user)
        }
        "user-register" -> {
            val email = b.str("email")
            if (b.str("username").isBlank()) fail(400, "请输入用户名")
            if (b.str("password").length < 6) fail(400, "密码长度不能少于6位")
            if (users.any { it.email == email }) fail(409, "该邮箱已注册")
            check("register", email, b.str("verificationCode"))
            val user = User(UUID.randomUUID().toString(), email, "", b.str("username"), b.str("password")).also { users += it }
            buildJsonObject {
                put("userId", user.userId); put("email", email); put("username", user.username); put("message", "注册成功")
            }
        }
        "reset-password-simple" -> {
            val user = users.find { it.email == b.str("email") } ?: fail(404, "该邮箱未注册")
            if (b.str("newPassword").length < 6) fail(400, "密码长度不能少于6位")
            check("resetPassword", user.email, b.str("verificationCode"))
            user.password = b.str("newPassword")
            // Every session of the old password ends
            sessions.values.removeAll { it == user.userId }
            JsonObject(emptyMap())
        }
        "close-account" -> {
            val user = user(token)
            val target = if (b.str("channel") == "phone") user.phone else user.email
            if (target.isEmpty()) fail(400, "当前账号未绑定该验证方式")
            check("closeAccount", target, b.str("verificationCode"))
            users.remove(user)
            sessions.values.removeAll { it == user.userId }
            buildJsonObject { put("closed", true) }
        }
        "subscription-service" -> when (b.str("action")) {
            "getSubscriptionPlans" -> buildJsonObject { put("plans", buildJsonArray { plans.forEach { add(planJson(it, it.price)) } }) }
            "getSubscriptionStatus" -> status(users.find { it.userId == b.str("userId") } ?: fail(404, "用户不存在"))
            else -> fail(400, "未知操作")
        }
        "validate-discount-code" -> {
            token?.let { user(it) }
            val code = b.str("code").trim().uppercase()
            val membershipPlan = membershipCodes[code]
            if (membershipPlan != null) buildJsonObject {
                put("discountCode", code); put("valid", true); put("benefitType", "membership")
                put("planType", membershipPlan); put("membershipActivated", false)
            } else {
                val share = discounts[code] ?: fail(404, "折扣码无效或已被使用")
                buildJsonObject {
                    put("discountCode", code); put("valid", true); put("benefitType", "discount")
                    put("plans", buildJsonArray {
                        plans.forEach {
                            add(buildJsonObject {
                                put("planType", it.planType); put("originalPrice", it.price)
                                put("price", it.price * share); put("discountApplied", true)
                            })
                        }
                    })
                }
            }
        }
        "create-payment-order" -> {
            val user = users.find { it.userId == b.str("userId") } ?: fail(404, "用户不存在")
            val order = order(user, b.str("planType"), b.str("discountCode"))
            buildJsonObject {
                put("orderId", order.orderId)
                // Not a signed Alipay order: this stand-in takes no payment
                put("orderInfo", "stand-in&out_trade_no=${order.orderId}&total_amount=${order.amount}")
                put("planInfo", planJson(plan(order.planType), order.amount))
            }
        }
        // Orders are never paid here
        "confirm-payment" -> {
            if (orders[b.str("orderId")] == null) fail(404, "订单不存在")
            buildJsonObject { put("status", "pending"); put("reason", "订单未支付") }
        }
        "get-payment-channels" -> buildJsonObject {
            put("defaultMethod", "alipay")
            put("methods", buildJsonArray {
                add(buildJsonObject { put("id", "alipay"); put("enabled", true) })
                add(buildJsonObject { put("id", "wechat"); put("enabled", wechatEnabled) })
            })
        }
        "create-wechat-payment-order" -> {
            val order = order(user(token), b.str("planType"), b.str("discountCode"))
            buildJsonObject {
                put("orderId", order.orderId); put("status", "pending")
                putJsonObject("appPayParams") {
                    // appId, partnerId and sign are empty here, and prepayId is only this server's
                    // own order id. WeChat Pay's app payment needs a prepay id issued by WeChat
                    // and a signature over these fields, so these parameters cannot open a real
                    // WeChat payment.
                    put("appId", ""); put("partnerId", ""); put("prepayId", order.orderId); put("packageValue", "Sign=WXPay")
                    put("nonceStr", UUID.randomUUID().toString()); put("timeStamp", (System.currentTimeMillis() / 1000).toString()); put("sign", "")
                }
                put("planInfo", planJson(plan(order.planType), order.amount))
            }
        }
        "query-wechat-payment-order" -> {
            val user = user(token)
            val order = orders[b.str("orderId")]?.takeIf { it.userId == user.userId } ?: fail(404, "订单不存在")
            buildJsonObject { put("orderId", order.orderId); put("status", "pending"); put("planType", order.planType) }
        }
        "check-update" -> buildJsonObject {
            val current = b.str("currentVersion")
            put("hasUpdate", compareVersions(latestRelease.version, current) > 0)
            put("currentVersion", current); put("latestVersion", latestRelease.version)
            put("updateContent", latestRelease.notes); put("forceUpdate", latestRelease.force); put("downloadUrl", latestRelease.downloadUrl)
        }
        else -> fail(404, "云函数不存在：$name")
    }

    /** Rate limit: one code per type and target per 60 s. */
    private fun send(type: String, target: String, minutes: Int) {
        val now = System.currentTimeMillis()
        codes["$type:$target"]?.let {
            val wait = 60 - (now - it.sentAt) / 1000
            if (wait > 0) fail(429, "发送过于频繁，请${wait}秒后再试")
        }
        val code = (100000..999999).random().toString()
        codes["$type:$target"] = Code(code, now, now + minutes * 60_000L)
        log("[cloud stand-in] $type code for $target: $code")
    }

    /** A code is good once, until it expires. */
    private fun check(type: String, target: String, given: String) {
        if (given.isBlank()) fail(400, "请输入验证码")
        val sent = codes["$type:$target"]
        if (sent == null || sent.expiresAt < System.currentTimeMillis() || sent.code != given) fail(400, "验证码错误或已过期")
        codes.remove("$type:$target")
    }

    private fun session(user: User): JsonObject {
        val token = UUID.randomUUID().toString()
        sessions[token] = user.userId
        return buildJsonObject {
            put("userId", user.userId); put("email", user.email); put("phone", user.phone); put("username", user.username)
            put("email_verified", user.email.isNotEmpty()); put("phone_verified", user.phone.isNotEmpty())
            put("last_login_time", Instant.now().toString()); put("token", token)
        }
    }

    private fun user(token: String?): User =
        token?.let { sessions[it] }?.let { id -> users.find { it.userId == id } } ?: fail(401, "登录状态已过期，请重新登录")

    private fun plan(planType: String) = plans.find { it.planType == planType } ?: fail(400, "未知的会员类型")

    private fun order(user: User, planType: String, discountCode: String): Order {
        val plan = plan(planType)
        val share = if (discountCode.isEmpty()) 1.0 else discounts[discountCode.uppercase()] ?: fail(404, "折扣码无效或已被使用")
        return Order(UUID.randomUUID().toString(), user.userId, planType, plan.price * share).also { orders[it.orderId] = it }
    }

    private fun planJson(plan: Plan, payable: Double) = buildJsonObject {
        put("planType", plan.planType); put("price", payable); put("originalPrice", plan.price); put("payablePrice", payable)
        put("discountApplied", payable < plan.price); put("productName", plan.name); put("validityPeriod", plan.days)
    }

    private fun status(user: User) = buildJsonObject {
        // ISO times compare as text; no expireTime never expires
        val paid = user.plan != null && (user.expireTime ?: "9") > Instant.now().toString()
        put("isSubscribed", paid)
        put("userSubscriptionStatus", if (paid) "active" else "none")
        if (paid) {
            put("userSubscriptionPlan", user.plan)
            put("userSubscriptionExpireTime", user.expireTime)
            putJsonObject("subscription") { put("planType", user.plan); put("status", "active"); put("expireTime", user.expireTime) }
        }
    }

    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        return (0 until maxOf(x.size, y.size)).map { (x.getOrElse(it) { 0 }).compareTo(y.getOrElse(it) { 0 }) }.firstOrNull { it != 0 } ?: 0
    }
}
