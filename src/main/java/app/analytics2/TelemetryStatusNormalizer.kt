/*
 * Trims and lower-cases a result status to success, failed or cancelled, so "FAILED " becomes
 * "failed"; other values throw IllegalArgumentException.
 */
package app.analytics2

object TelemetryStatusNormalizer {
    private val allowedStatuses = setOf("success", "failed", "cancelled")

    fun normalizeStatus(status: String): String {
        val normalized = status.trim().lowercase()
        require(normalized in allowedStatuses) { "Unsupported telemetry result status: $status" }
        return normalized
    }
}
