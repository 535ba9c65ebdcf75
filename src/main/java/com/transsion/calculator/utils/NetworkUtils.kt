/*
 * Reports connectivity of the active network from ConnectivityManager: whether it is available,
 * its type, and a connected check. isNetworkConnected also reads the "net_state" integer from the
 * default shared preferences and compares it with the current type.
 */
package com.transsion.calculator.utils

import android.content.Context
import android.net.ConnectivityManager
import android.preference.PreferenceManager
import android.util.Log

object NetworkUtils {

    /**
     * 是否网络连接
     */
    private fun hasActiveNetwork(context: Context?): Boolean {
        // A null context counts as offline.
        if (context != null) {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info = connectivityManager.activeNetworkInfo
            if (info != null && info.isAvailable && info.isConnected) {
                return true
            }
        }
        return false
    }

    fun getNetworkType(context: Context): Int {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = connectivityManager.activeNetworkInfo
        // Returns -1 when no network is active, otherwise the ConnectivityManager TYPE_ constant.
        return info?.type ?: -1
    }

    /**
     * 是否处于连接网络状态
     */
    fun isNetworkAvailable(context: Context?): Boolean {
        return hasActiveNetwork(context)
    }


    @Suppress("DEPRECATION")
    fun isNetworkConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        val lastNetState = PreferenceManager.getDefaultSharedPreferences(context).getInt("net_state", -1);
        Log.d(
            "NetWorkUtils", "activeNetworkInfo.type: ${activeNetworkInfo?.type}, lastNetState: $lastNetState"
        )

        // && binds before ||, so the result is true for a connected network only when no net_state
        // is stored (-1), or when the stored state is mobile and the current network is Wi-Fi. For
        // example, stored mobile and now Wi-Fi gives true, while stored Wi-Fi and now Wi-Fi gives
        // false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
                && (lastNetState == -1 || activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI
                && lastNetState.equals(ConnectivityManager.TYPE_MOBILE))
    }
}
