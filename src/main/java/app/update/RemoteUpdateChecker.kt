/*
 * Reads an update manifest string from one remote-config namespace. It can first trigger a refresh
 * and wait for that namespace's update notification. Each matching notification increments a
 * counter. A forced fetch snapshots the counter, calls the refresh hook, and suspends until the
 * counter rises or cacheMillis passes, then reads configs either way. A change listener registered
 * under the object lock is told about updates that arrive outside a forced fetch.
 */
package app.update

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import app.orange.RemoteConfig

class RemoteUpdateChecker constructor(
    private val namespace: String,
    private val readConfigs: (String) -> Map<String, String> = RemoteConfig::getAll,
    private val forceUpdate: () -> Unit = RemoteConfig::refresh,
    private val registerListener: (Array<String>, (String) -> Unit) -> () -> Unit = ::listenForUpdates,
    private val cacheMillis: Long = 5000L,
) {


    /**
     * This is true only while a forced fetch is waiting. Any update arriving during that wait,
     * including one the refresh itself caused, is kept from the change listener.
     */
    private val fetching = AtomicBoolean(false)

    /**
     * A forced fetch waits until this counter exceeds the value it read before calling refresh.
     */
    private val versionCounter = MutableStateFlow(0L)

    private var unsubscribeCallback: (() -> Unit)? = null

    @Volatile
    private var listening = false

    @Volatile
    private var onChangedCallback: (() -> Unit)? = null

    fun setChangeListener(onChanged: () -> Unit) {
        // The callback is replaced on every call, even when a registration already exists. The
        // newest callback therefore wins, and only one subscription is ever held.
        onChangedCallback = onChanged
        synchronized(this) {
            if (listening) return
            unsubscribeCallback = registerListener(
                arrayOf(namespace),
                ::onNamespaceUpdated,
            )
            listening = true
        }
    }


    fun stopListening() {
        synchronized(this) {
            if (!listening) {
                return
            }
            unsubscribeCallback?.invoke()
            unsubscribeCallback = null
            // Clearing the callback here means a late notification that is still in flight invokes
            // nothing.
            onChangedCallback = null
            listening = false
        }
    }

    private fun onNamespaceUpdated(updatedNamespace: String) {
        if (updatedNamespace != namespace) {
            return
        }
        versionCounter.update { it + 1L }
        if (!fetching.get()) {
            onChangedCallback?.invoke()
        }
    }



    suspend fun fetchRemoteUpdate(
        forceRefresh: Boolean,
    ): AppUpdateManifestSnapshot {
        if (forceRefresh) {
            val previousVersion = versionCounter.value
            // Without a registered listener the counter would never move, so one is held for this wait.
            val temporaryUnsubscribe = if (listening) {
                null
            } else {
                registerListener(arrayOf(namespace), ::onNamespaceUpdated)
            }
            fetching.set(true)
            try {
                forceUpdate.invoke()
                // With the default of 5000 and no notification, the wait ends with null after 5
                // seconds. The configs are then read as they stand.
                withTimeoutOrNull(cacheMillis) {
                    versionCounter.first { it > previousVersion }
                }
            } finally {
                // These steps run even if refresh throws or the coroutine is cancelled, so the
                // flag is reset and the temporary subscription is released.
                fetching.set(false)
                temporaryUnsubscribe?.invoke()
            }
        }

        // A missing or blank entry yields a disabled default manifest with isOrangeReady false.
        val rawJson = readConfigs(namespace)["android_update_manifest"]
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return AppUpdateManifestSnapshot(
                rawManifest = "{\"schemaVersion\":1,\"enabled\":false,\"versionName\":\"0.0.0\",\"versionCode\":1,\"publishedAt\":\"1970-01-01T00:00:00Z\",\"downloadUrl\":\"https://media.example/\",\"forceUpdate\":false,\"title\":null,\"changelog\":[]}",
                isOrangeReady = false,
            )

        // The value is returned trimmed but not parsed here.
        return AppUpdateManifestSnapshot(
            rawManifest = rawJson,
            isOrangeReady = true,
        )
    }

}

/**
 * Adapts RemoteConfig's subscribe and unsubscribe into the registerListener shape. The returned
 * lambda cancels only this one subscription.
 */
private fun listenForUpdates(
    namespaces: Array<String>,
    onUpdate: (String) -> Unit,
): () -> Unit {
    val subscription = RemoteConfig.subscribe(
        namespaces = namespaces,
        onUpdate = onUpdate,
    )
    return { RemoteConfig.unsubscribe(subscription) }
}
