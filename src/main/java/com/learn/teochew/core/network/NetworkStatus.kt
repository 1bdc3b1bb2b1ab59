/*
 * Connectivity state; Unknown covers startup, missing capabilities and permission errors.
 */
package com.learn.teochew.core.network

enum class NetworkStatus {
    Unknown,
    Available,
    Unavailable
}
