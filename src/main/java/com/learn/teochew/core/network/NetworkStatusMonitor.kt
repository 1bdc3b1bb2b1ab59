/*
 * Tracks whether the device's default network offers internet capability and publishes it through
 * a StateFlow. init registers a default-network callback on the main looper, then seeds the state
 * by querying the active network. The callback and that initial refresh share defaultNetwork,
 * which filters out capability changes and losses that belong to other networks. Status starts as
 * Unknown and returns to Unknown whenever capabilities are missing or a SecurityException is
 * thrown.
 */
package com.learn.teochew.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object NetworkStatusMonitor {

    private val mutableStatus = MutableStateFlow(NetworkStatus.Unknown)
    val status: StateFlow<NetworkStatus> = mutableStatus.asStateFlow()

    /**
     * Unknown yields false here; only a definite Unavailable counts.
     */
    val isUnavailable: Boolean
        get() = status.value == NetworkStatus.Unavailable

    private var connectivity: ConnectivityManager? = null

    private var callback: ConnectivityManager.NetworkCallback? = null

    private var defaultNetwork: Network? = null

    @Synchronized
    fun init(context: Context) {
        // After a successful registration, later calls do nothing; @Synchronized keeps two threads
        // from both registering.
        if (callback != null) {
            return
        }

        // A null service leaves callback unset, so the status stays Unknown and a later init can
        // try again.
        val manager = context.applicationContext.getSystemService(ConnectivityManager::class.java)
        if (manager == null) {
            return
        }
        connectivity = manager

        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                defaultNetwork = network
                // A new default network stays Unknown until onCapabilitiesChanged reports its
                // capabilities.
                mutableStatus.value = NetworkStatus.Unknown
            }

            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities
            ) {
                if (network == defaultNetwork) {
                    update(capabilities)
                }
            }

            override fun onLost(network: Network) {
                // A late loss from a previous default network is ignored, so it cannot mark the
                // current one offline.
                if (network == defaultNetwork) {
                    defaultNetwork = null
                    mutableStatus.value = NetworkStatus.Unavailable
                }
            }
        }

        try {
            // Callbacks run on the main thread, while the refresh below runs on the caller's
            // thread.
            manager.registerDefaultNetworkCallback(networkCallback, Handler(Looper.getMainLooper()))
            // callback is set only after registration succeeds, so a failed attempt lets init
            // retry.
            callback = networkCallback
            refresh()
        } catch (e: SecurityException) {
            mutableStatus.value = NetworkStatus.Unknown
        }
    }

    /**
     * A null active network means Unavailable at once; otherwise that network's capabilities
     * decide the status.
     */
    private fun refresh() {
        val manager = connectivity ?: return
        try {
            val activeNetwork = manager.activeNetwork
            defaultNetwork = activeNetwork
            if (activeNetwork == null) {
                mutableStatus.value = NetworkStatus.Unavailable
                return
            }
            update(manager.getNetworkCapabilities(activeNetwork))
        } catch (e: SecurityException) {
            mutableStatus.value = NetworkStatus.Unknown
        }
    }

    /**
     * For example, null capabilities give Unknown, NET_CAPABILITY_INTERNET present gives
     * Available, and its absence gives Unavailable.
     */
    private fun update(capabilities: NetworkCapabilities?) {
        mutableStatus.value = when {
            capabilities == null -> NetworkStatus.Unknown
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> {
                NetworkStatus.Available
            }
            else -> NetworkStatus.Unavailable
        }
    }
}
