/*
 * Watches the default network and calls back on the main thread when it regains internet and
 * validated capabilities. The online flag is seeded from the active network, so a network that is
 * already valid at start produces no call until it drops and returns. The returned handle
 * unregisters once. After that, calls that are already posted but not yet run are skipped through
 * the active flag.
 */
package app.network2

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

class NetworkRecoveryMonitor(
    context: Context
) {
    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private val mainHandler = Handler(Looper.getMainLooper())

    fun watchRecovery(onRecovered: () -> Unit): Disposable {
        // Without a ConnectivityManager nothing is watched, and disposing the handle does nothing.
        val manager = connectivityManager ?: return Disposable {}
        val hasInternet = AtomicBoolean(
            manager.activeNetwork?.let(manager::getNetworkCapabilities)?.isValidCapabilities() == true
        )
        val active = AtomicBoolean(true)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                val valid = networkCapabilities.isValidCapabilities()
                // Only the transition from offline to online is reported.
                if (valid && hasInternet.compareAndSet(false, true)) {
                    // The active flag is checked again on the main thread, so disposing after the
                    // post still stops the call.
                    mainHandler.post { active.runIfActive(onRecovered) }
                } else if (!valid) {
                    hasInternet.set(false)
                }
            }

            override fun onLost(network: Network) {
                hasInternet.set(false)
            }
        }
        return try {
            manager.registerDefaultNetworkCallback(callback)
            Disposable {
                if (active.compareAndSet(true, false)) {
                    // The compareAndSet lets only the first dispose unregister, and any exception
                    // from it is swallowed.
                    runCatching { manager.unregisterNetworkCallback(callback) }
                }
            }
        } catch (_: RuntimeException) {
            // If registration fails, the watcher is marked inactive and an inert handle is
            // returned.
            active.set(false)
            Disposable {}
        }
    }

    private fun NetworkCapabilities.isValidCapabilities(): Boolean {
        return hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun AtomicBoolean.runIfActive(action: () -> Unit) {
        if (get()) action()
    }
}
