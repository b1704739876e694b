package app.recovery

/**
 * Maps a consecutive-crash count to a [RecoveryLevel] under [RecoveryThresholds].
 *
 * Pure / stateless.
 */
object RecoveryLevelClassifier {

    /**
     * Return the recovery level the safeguard ladder should run for a given
     * [crashCount]. `crashCount == 0` returns `null` (no recovery needed).
     */
    fun classify(crashCount: Int, thresholds: RecoveryThresholds): RecoveryLevel? = when {
        // Checked from the highest level down. With the default thresholds, 4 crashes give LEVEL_2
        // and 2 crashes give null.
        crashCount >= thresholds.level3 -> RecoveryLevel.LEVEL_3
        crashCount >= thresholds.level2 -> RecoveryLevel.LEVEL_2
        crashCount >= thresholds.level1 -> RecoveryLevel.LEVEL_1
        else -> null
    }
}
