/*
 * Tracks the current connection kind as a string (NET_UNKNOWN, NET, WIFI or NONE) by reacting to
 * ConnectivityManager network callbacks, and posts a ResumeEvent on the EventBus every time the
 * value is assigned, even when it is unchanged. onAvailable classifies the connection only by
 * whether the active network is metered. onCapabilitiesChanged then refines the type from the
 * transports once the network is validated. onLost either reuses another active network's
 * capabilities or falls back to NONE.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import app.torrent.model.ResumeEvent
import org.greenrobot.eventbus.EventBus

class NetCallback(private val context: Context) : ConnectivityManager.NetworkCallback() {
    /**
     * Starts as NET_UNKNOWN until the first callback, and only this class's callbacks can assign
     * it because the setter is private.
     */
    var networkType = "NET_UNKNOWN"
        private set(networkType) {
            field = networkType
            // Every change is announced on the event bus
            EventBus.getDefault().post(ResumeEvent())
        }

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).apply {
            activeNetworkInfo
            // The classification rests purely on metering, so a metered Wi-Fi hotspot reports NET
            // here and an unmetered cellular plan reports WIFI.
            networkType = if (isActiveNetworkMetered) {
                "NET"
            } else {
                "WIFI"

            }
        }
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities)
        // Capability updates for unvalidated networks are ignored, so networkType keeps its
        // previous value until validation passes.
        if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            // Wi-Fi and Wi-Fi Aware are checked first, so a network with both Wi-Fi and cellular
            // transports yields WIFI. A network with only a Bluetooth transport yields
            // NET_UNKNOWN.
            networkType = if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_WIFI_AWARE
                )) {
                "WIFI"
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || networkCapabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_ETHERNET)){
                "NET"
            }
            else {
                "NET_UNKNOWN"
            }
        }
    }

    /**
     * A lost network sets NONE only when no other network is active; otherwise the active
     * network's capabilities give the type.
     */
    override fun onLost(network: Network) {
        super.onLost(network)
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).apply {
            // takeIf drops the active network when it is the one just lost, which makes that case
            // fall through to NONE.
            val active = activeNetwork?.takeIf { it != network }
            val capabilities = active?.let { getNetworkCapabilities(it) }
            if (active != null && capabilities != null) onCapabilitiesChanged(active, capabilities) else networkType = "NONE"
        }
    }
}
