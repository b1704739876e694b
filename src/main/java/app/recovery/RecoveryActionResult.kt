package app.recovery

/**
 * Per-action result captured by [SafeguardRecovery.execute].
 */
data class RecoveryActionResult(
    val actionName: String,
    val deletedPathCount: Int,
    val errors: List<String>,
    val elapsedMillis: Long,
)
