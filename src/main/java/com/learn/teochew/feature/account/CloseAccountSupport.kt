/*
 * Derives close-account display data from an account's email and phone: which channels are usable,
 * which one is the default, and how the chosen target is masked. It also supplies fixed step text
 * and per-channel code lifetimes, checks a six-digit code, and extracts a bounded retry delay from
 * a message.
 */
package com.learn.teochew.feature.account

fun availableCloseAccountChannels(
    email: String?,
    phone: String?,
): List<CloseAccountChannel> =
    buildList {
        // Phone is added first, so it becomes the default when both exist; blank values count as
        // absent.
        if (!phone.isNullOrBlank()) {
            add(CloseAccountChannel.PHONE)
        }
        if (!email.isNullOrBlank()) {
            add(CloseAccountChannel.EMAIL)
        }
    }

fun defaultCloseAccountChannel(
    email: String?,
    phone: String?,
): CloseAccountChannel? {
    // Null when neither email nor phone is usable.
    return availableCloseAccountChannels(email, phone).firstOrNull()
}

fun maskCloseAccountTarget(
    channel: CloseAccountChannel,
    email: String?,
    phone: String?,
): String =
    when (channel) {
        CloseAccountChannel.PHONE -> maskPhoneForCloseAccount(phone.orEmpty())
        CloseAccountChannel.EMAIL -> maskEmailForCloseAccount(email.orEmpty())
    }

fun maskEmailForCloseAccount(email: String): String {
    val atIndex = email.indexOf('@')
    // With no '@' or an empty local part, the email is returned unchanged.
    if (atIndex <= 0) return email
    val local = email.substring(0, atIndex)
    val domain = email.substring(atIndex)
    val visibleCount = minOf(2, local.length)
    val visible = local.take(visibleCount)
    val stars = (local.length - visibleCount).coerceAtLeast(1)
    return visible + "*".repeat(stars) + domain
}

fun maskPhoneForCloseAccount(phone: String): String {
    val normalized = formatDisplayPhone(phone)
    // Shorter results stay unmasked; otherwise only the first three and last four characters are
    // kept.
    if (normalized.length < 7) return normalized
    return normalized.take(3) + "****" + normalized.takeLast(4)
}

fun closeAccountProcessSteps(): List<String> =
    listOf(
        "点击下方「获取验证码」，验证码将发送至当前账号",
        "输入收到的 6 位数字验证码",
        "确认注销并完成身份验证，账号将被永久注销",
    )

fun defaultCodeExpireMinutes(channel: CloseAccountChannel): Int =
    when (channel) {
        CloseAccountChannel.PHONE -> 5
        CloseAccountChannel.EMAIL -> 10
    }

fun isValidCloseAccountCode(code: String): Boolean {
    return code.length == 6 && code.all { it.isDigit() }
}

/** 从消息中解析「请N秒」里的秒数，仅接受 1..300。 */
fun parseRetryAfterSeconds(message: String): Int? {
    val match = Regex("请\\s*(\\d+)\\s*秒").find(message) ?: return null
    val seconds = match.groupValues[1].toIntOrNull() ?: return null
    return seconds.takeIf { it in 1..300 }
}
