/*
 * Provides a process-wide singleton that exposes the connection type tracked by a NetCallback,
 * plus a one-off connectivity check. register must run before getStatus, because getStatus reads
 * the lateinit callback and throws UninitializedPropertyAccessException if it is unset. register
 * hands the callback to ConnectivityManager with a request built from the builder's defaults, and
 * the system then drives the status updates. isNetworkConnected ignores the callback and queries
 * ConnectivityManager directly on each call.
 */
package app.network

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_BLUETOOTH
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.NetworkRequest
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.M

class NetworkMonitor {
    private lateinit var netStatusCallBack: NetCallback

    companion object {
        @Volatile
        private var instance: NetworkMonitor? = null
        /**
         * Double-checked locking: the volatile field lets callers skip the lock once the instance
         * is set, and the second null check inside the lock stops two threads from each creating
         * an instance.
         */
        fun getInstance(): NetworkMonitor = instance
                ?: synchronized(this) {
            instance ?: NetworkMonitor().also { instance = it }
        }
    }

    fun getStatus(): String {
        return netStatusCallBack.networkType
    }

    fun isNetworkConnected(context: Context):Boolean {
        val  mConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // On API 23 and above the active network's transports are inspected; older releases use
        // the deprecated NetworkInfo.isConnected.
        if (SDK_INT >= M) {
            mConnectivityManager.run {
                // A missing active network or missing capabilities yields false. Any cellular,
                // Wi-Fi, Bluetooth or Ethernet transport yields true, so Wi-Fi without working
                // internet still counts as connected.
                return activeNetwork?.let {
                    getNetworkCapabilities(it)?.let { networkCapabilities ->
                        return networkCapabilities.hasTransport(TRANSPORT_CELLULAR) || networkCapabilities.hasTransport(TRANSPORT_WIFI) || networkCapabilities.hasTransport(TRANSPORT_BLUETOOTH) || networkCapabilities.hasTransport(
                            TRANSPORT_ETHERNET
                        )
                    }
                } ?: false
            }
        }
        else {
            return mConnectivityManager.run {
                @Suppress("DEPRECATION")
                activeNetworkInfo?.run {
                    @Suppress("DEPRECATION")
                    return isConnected
                } ?:  false
            }
        }
    }

    fun register(application: Application) {
        val context = application.applicationContext
        netStatusCallBack = NetCallback(context)
        val networkRequest = NetworkRequest.Builder().build()
        val connectivityManager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Each call registers another callback, and getStatus reads only the most recently created
        // one.
        connectivityManager.registerNetworkCallback(networkRequest, netStatusCallBack)
    }

}
