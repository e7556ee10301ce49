/*
 * Connectivity checks based on the active network that ConnectivityManager reports. The network is
 * looked up through the application context on every call.
 */
package cn.valvatro.cdam.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

/**
 * 网络状态
 */
object NetworkUtils {

    /**
     * Null when the device has no active network, which both checks treat as false.
     */
    private fun activeNetwork(context: Context): NetworkInfo? =
        (context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo

    /**
     * True when some network is connected.
     */
    fun isNetworkAvailable(context: Context): Boolean = activeNetwork(context)?.isConnected == true

    /**
     * True only when the connected network is Wi-Fi; no network counts as not Wi-Fi.
     */
    fun isWifi(context: Context): Boolean =
        activeNetwork(context)?.let { it.isConnected && it.type == ConnectivityManager.TYPE_WIFI } == true
}
