package config

/**
 * The safeguard's persisted state: the remote config for the next boot, the crash count of the
 * current boot streak, and the analytics events queued until reporting is allowed.
 */
interface ConfigStore {
    fun load(): RemoteConfig

    fun save(config: RemoteConfig)

    /** Whitelist substrings kept on the device, merged with the remote ones. */
    fun persistedWhitelist(): List<String>

    fun crashCount(): Int

    /** Counts one more crash and returns the new count. */
    fun recordCrash(): Int

    /** Resets the crash count after a boot that survived its window. */
    fun clear()

    fun recordRecovery(summary: String)

    fun enqueue(report: PendingReport)

    fun pendingReports(): List<PendingReport>

    fun clearPendingReports()
}
