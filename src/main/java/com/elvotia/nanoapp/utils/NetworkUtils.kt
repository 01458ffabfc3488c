/*
 * Reports connectivity from the active network; isNetworkAvailable is true for any code other than
 * "0".
 */
package com.elvotia.nanoapp.utils

import android.content.Context
import android.net.ConnectivityManager

class NetworkUtils {
    companion object {
        @JvmStatic
        fun isNetworkAvailable(context: Context): Boolean = getConnectionType(context) != "0"

        /** "1" on Wi-Fi, "2" on another network, "0" when the device is offline. */
        @JvmStatic
        fun getConnectionType(context: Context): String {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo
            // No active network, or one not yet connected, counts as offline. Example: mobile data
            // gives "2", so isNetworkAvailable returns true.
            if (networkInfo == null || !networkInfo.isConnected) return "0"
            return if (networkInfo.type == ConnectivityManager.TYPE_WIFI) "1" else "2"
        }
    }
}
