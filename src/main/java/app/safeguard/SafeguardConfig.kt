package app.safeguard

import app.recovery.RecoveryThresholds

/** Kill-switch and thresholds for [Safeguard]. */
data class SafeguardConfig(
    val isEnabled: Boolean,
    val isLifecycleHookEnabled: Boolean,
    val serialCrashThreshold: Int,
    val bootWindowMillis: Long,
    val maxLooperRestarts: Int,
    val recoveryThresholds: RecoveryThresholds,
)
