/*
 * Detects whether the device has an internet-capable network, and lets a coroutine suspend until
 * one appears. The suspending helper registers a connectivity-change broadcast receiver. It
 * resumes with Success(true) on the first broadcast that finds a connection and unregisters the
 * receiver on that resume or on cancellation. The NetworkUtil object wraps the same check as
 * static calls and sorts a connection by its transport.
 */
package com.zalrorex.liveboard.util

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.zalrorex.liveboard.network.rest.Result
import com.zalrorex.liveboard.network.rest.Success
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

@Suppress("DEPRECATION")
fun Context.hasNetworkConnection(): Boolean {
    // A missing service, active network or capability set each yields false instead of throwing.
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
    val network = connectivityManager.activeNetwork ?: return false

    val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
    return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/**
 * This only ever resumes with Success; there is no timeout or failure path, so callers wait until
 * a connection appears or they cancel.
 */
suspend fun Application.waitForNetworkConnection(): Result<Boolean, String> = suspendCancellableCoroutine {
    val connectivityChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (hasNetworkConnection()) {
                // Unregistering before resuming stops later broadcasts from reaching this
                // continuation again.
                unregisterReceiver(this)
                it.resume(Success(true))
            }
        }
    }

    it.invokeOnCancellation {
        unregisterReceiver(connectivityChangeReceiver)
    }

    val intent = IntentFilter().apply {
        addAction("android.net.conn.CONNECTIVITY_CHANGE")
    }

    if(Build.VERSION.SDK_INT >= 33) {
        registerReceiver(connectivityChangeReceiver, intent, Context.RECEIVER_EXPORTED) // newer version of Android requires exported receivers to be explicitly marked as EXPORTED or UNEXPORTED.
    } else {
        registerReceiver(connectivityChangeReceiver, intent)
    }
}

/**
 * The static forms the Java screens and the older Kotlin ones call.
 */
object NetworkUtil {
    enum class NetworkType { NOT_CONNECTED, WIFI, MOBILE_DATA }

    @JvmStatic
    fun hasConnection(context: Context?): Boolean = context?.hasNetworkConnection() ?: false

    /**
     * A connection with internet over Wi-Fi (or ethernet) counts as WIFI, over cellular as
     * MOBILE_DATA.
     */
    @JvmStatic
    fun getConnectivityStatus(context: Context): NetworkType {
        // Running the internet check first means a network without internet capability reports
        // NOT_CONNECTED.
        if (!context.hasNetworkConnection()) return NetworkType.NOT_CONNECTED
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        // Any connected transport other than cellular, such as ethernet, falls through to WIFI.
        return if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) {
            NetworkType.MOBILE_DATA
        } else {
            NetworkType.WIFI
        }
    }
}
