package safeguard

import android.os.Handler
import android.os.Looper
import config.ConfigStore
import config.RemoteConfig
import app.safeguard.Logger
import app.safeguard.Safeguard
import app.orange.RemoteConfig as OrangeConfig
import app.recovery.RecoveryThresholds

/**
 * OrangeConfig → safeguard config sync.
 *
 * [syncRemoteConfig] subscribes to the primary namespace and also polls it at boot
 * ([RETRY_DELAYS_MS]) until safeguard keys appear. Each refresh parses the safeguard keys
 * into a [RemoteConfig], persists it to [ConfigStore] and updates the crash whitelist; the
 * rest of the config takes effect on the next boot.
 */
internal object SafeguardConfigSync {

    private const val PRIMARY_NAMESPACE = "happyMusicAndroid"
    /**
     * Cumulative read times are 0, 1.5, 4.5, 10.5, 20.5 and 30.5 s, so there are six reads in
     * total.
     */
    private val RETRY_DELAYS_MS = longArrayOf(1500, 3000, 6000, 10000, 10000)
    private val SAFEGUARD_KEYS = listOf(
        "enable_safeguard",
        "enable_safeguard_lifecycle_hook",
        "safeguard_serial_crash_threshold",
        "safeguard_boot_window_millis",
        "safeguard_max_looper_restarts",
        "safeguard_exception_whitelist",
        "safeguard_recovery_level1_threshold",
        "safeguard_recovery_level2_threshold",
        "safeguard_recovery_level3_threshold",
    )

    /**
     * Subscribes to updates of the primary namespace, re-reading it on every change,
     * and starts the boot-time polling.
     */
    fun syncRemoteConfig(store: ConfigStore, log: Logger) {
        log.info("SafeguardConfigSync", "sync: namespace=$PRIMARY_NAMESPACE")
        // Refreshes the namespace reported by the callback, which is the primary one given this
        // subscription.
        OrangeConfig.subscribe(arrayOf(PRIMARY_NAMESPACE)) { ns ->
            onNamespaceUpdated(store, log, ns)
        }
        readInitialConfig(PRIMARY_NAMESPACE, store, log, 0)
    }

    /**
     * Pull all configured keys from [namespace] into a [RemoteConfig]
     * snapshot, persist it, and update the whitelist. Returns true if any
     * safeguard key was found.
     */
    private fun refreshFromNamespace(
        namespace: String,
        store: ConfigStore,
        log: Logger,
    ): Boolean {
        try {
            val configs = OrangeConfig.getAll(namespace)
            if (configs.isEmpty()) {
                log.info("SafeguardConfigSync", "refresh: no safeguard keys in namespace yet, keeping persisted copy")
                return false
            }
            // One key is enough. Every absent key then takes its RemoteConfig() default, not the
            // previously persisted value.
            val hasKeys = SAFEGUARD_KEYS.any { it in configs }
            if (!hasKeys) {
                log.info("SafeguardConfigSync", "refresh: no safeguard keys in namespace yet, keeping persisted copy")
                return false
            }
            // A fresh default instance, not the stored config, so a partial namespace resets the
            // omitted fields.
            val current = RemoteConfig()
            val updated = RemoteConfig(
                enabled = OrangeConfig.getBoolean(
                    namespace, "enable_safeguard", current.enabled,
                ),
                lifecycleHook = OrangeConfig.getBoolean(
                    namespace, "enable_safeguard_lifecycle_hook", current.lifecycleHook,
                ),
                serialCrashThreshold = OrangeConfig.getInt(
                    namespace, "safeguard_serial_crash_threshold", current.serialCrashThreshold,
                ),
                bootWindowMillis = OrangeConfig.getLong(
                    namespace, "safeguard_boot_window_millis", current.bootWindowMillis,
                ),
                maxLooperRestarts = OrangeConfig.getInt(
                    namespace, "safeguard_max_looper_restarts", current.maxLooperRestarts,
                ),
                whitelist = RemoteConfig.parseWhitelist(
                    OrangeConfig.getString(
                        namespace, "safeguard_exception_whitelist", "",
                    ),
                ),
                recoveryThresholds = ladderWithOverrides(namespace, current.recoveryThresholds),
            )
            // Persisted for the next boot. Only the whitelist below takes effect immediately.
            store.save(updated)
            Safeguard.setWhitelistSubstrings(updated.whitelist + store.persistedWhitelist())
            log.info(
                "SafeguardConfigSync",
                "refresh: captured — enabled=${updated.enabled} hook=${updated.lifecycleHook} " +
                    "whitelist=${updated.whitelist.size} serial=${updated.serialCrashThreshold} " +
                    "window=${updated.bootWindowMillis} ladder=${updated.recoveryThresholds}（下次启动生效）",
            )
            return true
        } catch (t: Throwable) {
            log.error("SafeguardConfigSync", "refresh failed — keeping persisted copy", t)
            return false
        }
    }

    /**
     * Reads [namespace] and, while no safeguard keys are found, retries on the main
     * looper after each delay in [RETRY_DELAYS_MS]. The subscription stays active
     * after the retries run out.
     *
     * @param namespace the namespace to read from (always the primary).
     * @param attempt zero-based; selects the next delay from [RETRY_DELAYS_MS].
     */
    private fun readInitialConfig(
        namespace: String,
        store: ConfigStore,
        log: Logger,
        attempt: Int,
    ) {
        if (refreshFromNamespace(namespace, store, log)) return
        // Reached on the sixth read, when attempt is 5, so the log reports 6 tries.
        if (attempt >= RETRY_DELAYS_MS.size) {
            log.info(
                "SafeguardConfigSync",
                "initial read: still no keys after ${attempt + 1} tries; listener stays active",
            )
            return
        }
        val delay = RETRY_DELAYS_MS[attempt]
        // The retry runs on the main thread, so later refreshes happen there whatever thread made
        // the first call.
        Handler(Looper.getMainLooper()).postDelayed({
            readInitialConfig(namespace, store, log, attempt + 1)
        }, delay)
    }

    private fun onNamespaceUpdated(
        store: ConfigStore,
        log: Logger,
        updatedNamespace: String,
    ) {
        refreshFromNamespace(updatedNamespace, store, log)
    }

    /**
     * Apply `safeguard_recovery_levelN_threshold` overrides on top of
     * [fallback]. Returns [fallback]'s values when no overrides are present.
     */
    private fun ladderWithOverrides(
        namespace: String,
        fallback: RecoveryThresholds,
    ): RecoveryThresholds = try {
        RecoveryThresholds(
            level1 = OrangeConfig.getInt(
                namespace, "safeguard_recovery_level1_threshold", fallback.level1,
            ),
            level2 = OrangeConfig.getInt(
                namespace, "safeguard_recovery_level2_threshold", fallback.level2,
            ),
            level3 = OrangeConfig.getInt(
                namespace, "safeguard_recovery_level3_threshold", fallback.level3,
            ),
        )
    } catch (_: IllegalArgumentException) {
        // Keep the fallback ladder when a threshold can't be read.
        fallback
    }
}
