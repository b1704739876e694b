package app.recovery

/**
 * Crash-count thresholds for each Safeguard recovery level,
 * defaulting to 3 / 4 / 5.
 */
data class RecoveryThresholds(
    val level1: Int = 3,
    val level2: Int = 4,
    val level3: Int = 5,
) {
    init {
        // Equal thresholds are allowed. With 3/3/5, a third crash goes straight to LEVEL_2.
        require(1 <= level1 && level1 <= level2 && level2 <= level3) {
            "RecoveryThresholds must satisfy 1 <= level1 <= level2 <= level3, got $level1/$level2/$level3"
        }
    }
}
