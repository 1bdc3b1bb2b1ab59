/*
 * Outcomes of checking whether WeChat can be used: usable, or the reason not.
 */
package com.learn.teochew.core.pay

enum class WeChatAvailability {
    AVAILABLE,
    NOT_CONFIGURED,
    NOT_INSTALLED,
    UNSUPPORTED_VERSION,
}
