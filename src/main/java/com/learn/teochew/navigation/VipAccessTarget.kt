/*
 * The three possible outcomes of the VIP gate decision.
 */
package com.learn.teochew.navigation

enum class VipAccessTarget {
    Content,
    Login,
    Subscription
}
