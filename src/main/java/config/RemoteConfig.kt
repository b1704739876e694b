package config

import app.recovery.RecoveryThresholds

/**
 * The safeguard settings read from Orange and persisted for the next boot. The defaults apply when
 * Orange has sent nothing yet: the safeguard follows the Orange flag, so it stays off until that
 * flag turns it on.
 */
data class RemoteConfig(
    val enabled: Boolean = false,
    val lifecycleHook: Boolean = false,
    val serialCrashThreshold: Int = 3,
    val bootWindowMillis: Long = 10_000L,
    val maxLooperRestarts: Int = 3,
    val whitelist: List<String> = emptyList(),
    val recoveryThresholds: RecoveryThresholds = RecoveryThresholds(),
) {
    companion object {
        /** Entries are separated by commas or line breaks; blank entries are dropped. */
        fun parseWhitelist(raw: String?): List<String> =
            raw.orEmpty()
                .split(',', '\n', '\r')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
    }
}
