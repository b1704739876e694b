/*
 * Persists the safeguard's remote settings and crash bookkeeping in one private SharedPreferences
 * file. load and save map every RemoteConfig field to its own key, using the RemoteConfig defaults
 * for absent keys. The crash count and the pending-report queue are read-modify-write values, so
 * their updates share one lock and are committed synchronously. Lists are stored as JSON array
 * strings and read back through readList or readQueue, which treat missing or unparsable text as
 * empty.
 */
package config

import android.content.Context
import app.recovery.RecoveryThresholds
import org.json.JSONArray
import org.json.JSONObject

/**
 * [ConfigStore] in the hh_safeguard preferences, which the level 3 recovery keeps. The crash
 * count is written with commit(), since it is recorded while the process is about to die.
 */
class OrangeConfigStore(context: Context) : ConfigStore {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Serialises the crash-count and pending-queue updates within this process, so two threads
     * cannot both read the same old value and lose a write.
     */
    private val lock = Any()

    /**
     * Each absent key falls back to the matching RemoteConfig default, so an empty store yields
     * RemoteConfig() apart from the whitelist, which is read separately.
     */
    override fun load(): RemoteConfig {
        val defaults = RemoteConfig()
        return RemoteConfig(
            enabled = prefs.getBoolean(KEY_ENABLED, defaults.enabled),
            lifecycleHook = prefs.getBoolean(KEY_LIFECYCLE_HOOK, defaults.lifecycleHook),
            serialCrashThreshold = prefs.getInt(KEY_SERIAL_THRESHOLD, defaults.serialCrashThreshold),
            bootWindowMillis = prefs.getLong(KEY_BOOT_WINDOW, defaults.bootWindowMillis),
            maxLooperRestarts = prefs.getInt(KEY_MAX_LOOPER_RESTARTS, defaults.maxLooperRestarts),
            whitelist = readList(KEY_WHITELIST),
            recoveryThresholds = try {
                // If the stored levels make RecoveryThresholds throw IllegalArgumentException, all
                // three levels fall back to the defaults together, not only the rejected one.
                RecoveryThresholds(
                    level1 = prefs.getInt(KEY_LEVEL1, defaults.recoveryThresholds.level1),
                    level2 = prefs.getInt(KEY_LEVEL2, defaults.recoveryThresholds.level2),
                    level3 = prefs.getInt(KEY_LEVEL3, defaults.recoveryThresholds.level3),
                )
            } catch (_: IllegalArgumentException) {
                defaults.recoveryThresholds
            },
        )
    }

    /**
     * Writes asynchronously with apply(). It leaves the crash count, the local whitelist and the
     * pending queue untouched.
     */
    override fun save(config: RemoteConfig) {
        prefs.edit()
            .putBoolean(KEY_ENABLED, config.enabled)
            .putBoolean(KEY_LIFECYCLE_HOOK, config.lifecycleHook)
            .putInt(KEY_SERIAL_THRESHOLD, config.serialCrashThreshold)
            .putLong(KEY_BOOT_WINDOW, config.bootWindowMillis)
            .putInt(KEY_MAX_LOOPER_RESTARTS, config.maxLooperRestarts)
            .putString(KEY_WHITELIST, JSONArray(config.whitelist).toString())
            .putInt(KEY_LEVEL1, config.recoveryThresholds.level1)
            .putInt(KEY_LEVEL2, config.recoveryThresholds.level2)
            .putInt(KEY_LEVEL3, config.recoveryThresholds.level3)
            .apply()
    }

    /**
     * Read from its own key, which save never writes.
     */
    override fun persistedWhitelist(): List<String> = readList(KEY_LOCAL_WHITELIST)

    override fun crashCount(): Int = prefs.getInt(KEY_CRASH_COUNT, 0)

    /**
     * Read and write happen under the lock, and the new count is committed before it is returned.
     * For example, a stored count of 2 is written and returned as 3.
     */
    override fun recordCrash(): Int = synchronized(lock) {
        val count = crashCount() + 1
        prefs.edit().putInt(KEY_CRASH_COUNT, count).commit()
        count
    }

    /**
     * Removes only the crash count, so crashCount() afterwards returns 0.
     */
    override fun clear() {
        synchronized(lock) {
            prefs.edit().remove(KEY_CRASH_COUNT).commit()
        }
    }

    override fun recordRecovery(summary: String) {
        prefs.edit().putString(KEY_LAST_RECOVERY, summary).apply()
    }

    /**
     * The whole array is rewritten on each call. If the stored queue is unparsable, readQueue
     * starts a fresh array, and this report becomes its only entry.
     */
    override fun enqueue(report: PendingReport) {
        synchronized(lock) {
            val queue = readQueue()
            queue.put(
                JSONObject()
                    .put("name", report.name)
                    .put("properties", JSONObject(report.properties)),
            )
            prefs.edit().putString(KEY_PENDING, queue.toString()).commit()
        }
    }

    /**
     * Entries that are not objects are skipped. A missing name becomes an empty string, and
     * missing properties give an empty map.
     */
    override fun pendingReports(): List<PendingReport> = synchronized(lock) {
        val queue = readQueue()
        (0 until queue.length()).mapNotNull { index ->
            val item = queue.optJSONObject(index) ?: return@mapNotNull null
            val props = item.optJSONObject("properties")
            val properties = buildMap {
                props?.keys()?.forEach { key -> put(key, props.optString(key)) }
            }
            PendingReport(item.optString("name"), properties)
        }
    }

    override fun clearPendingReports() {
        synchronized(lock) {
            prefs.edit().remove(KEY_PENDING).apply()
        }
    }

    /**
     * A missing or unparsable value gives an empty array rather than an exception.
     */
    private fun readQueue(): JSONArray =
        prefs.getString(KEY_PENDING, null)?.let { runCatching { JSONArray(it) }.getOrNull() } ?: JSONArray()

    private fun readList(key: String): List<String> {
        val array = prefs.getString(key, null)?.let { runCatching { JSONArray(it) }.getOrNull() } ?: return emptyList()
        // Blank entries are dropped, so the stored array ["a", "", " "] yields ["a"].
        return (0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotBlank) }
    }

    private companion object {
        const val PREFS = "hh_safeguard"
        const val KEY_ENABLED = "enable_safeguard"
        const val KEY_LIFECYCLE_HOOK = "enable_safeguard_lifecycle_hook"
        const val KEY_SERIAL_THRESHOLD = "safeguard_serial_crash_threshold"
        const val KEY_BOOT_WINDOW = "safeguard_boot_window_millis"
        const val KEY_MAX_LOOPER_RESTARTS = "safeguard_max_looper_restarts"
        const val KEY_WHITELIST = "safeguard_exception_whitelist"
        const val KEY_LOCAL_WHITELIST = "local_exception_whitelist"
        const val KEY_LEVEL1 = "safeguard_recovery_level1_threshold"
        const val KEY_LEVEL2 = "safeguard_recovery_level2_threshold"
        const val KEY_LEVEL3 = "safeguard_recovery_level3_threshold"
        const val KEY_CRASH_COUNT = "crash_count"
        const val KEY_LAST_RECOVERY = "last_recovery"
        const val KEY_PENDING = "pending_reports"
    }
}
