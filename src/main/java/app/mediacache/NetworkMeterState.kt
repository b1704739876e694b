/*
 * Maps the active network's capabilities to a metered policy. No network, no capabilities or no
 * internet capability means offline; otherwise the not-metered capability decides between
 * unmetered and metered.
 */
package app.mediacache

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.playback2.MeteredPolicy
import app.playback2.MeteredPolicySource

/**
 * Reads the device's current active network via [ConnectivityManager].
 */
class NetworkMeterState(context: Context) : MeteredPolicySource {

    private val connectivityManager: ConnectivityManager? =
        context.applicationContext.getSystemService(ConnectivityManager::class.java)

    override fun current(): MeteredPolicy {
        // Without a connectivity service it assumes unmetered rather than offline.
        val cm = connectivityManager ?: return MeteredPolicy.Unmetered
        val network = cm.activeNetwork ?: return MeteredPolicy.Offline
        val caps = cm.getNetworkCapabilities(network) ?: return MeteredPolicy.Offline
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return MeteredPolicy.Offline
        return if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
            MeteredPolicy.Unmetered
        } else {
            MeteredPolicy.Metered
        }
    }
}
