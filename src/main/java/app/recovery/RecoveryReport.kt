package app.recovery

/**
 * Full report for one recovery run. Aggregates per-action results + elapsed.
 */
data class RecoveryReport(
    val level: RecoveryLevel,
    val crashCountAtDecision: Int,
    val actionResults: List<RecoveryActionResult>,
    val totalElapsedMillis: Long,
    val timestampMillis: Long,
) {
    /**
     * Computed from actionResults on each access, so it always agrees with the per-action results.
     */
    val deletedPathCount: Int
        get() = actionResults.sumOf { it.deletedPathCount }

    /**
     * Counts error messages, not failed actions; one action may contribute several.
     */
    val errorCount: Int
        get() = actionResults.sumOf { it.errors.size }

    /** Compact raw-string for storage. */
    fun summary(): String =
        "ts=$timestampMillis level=${level.name} crashCount=$crashCountAtDecision deleted=$deletedPathCount errors=$errorCount elapsedMs=$totalElapsedMillis"
}
