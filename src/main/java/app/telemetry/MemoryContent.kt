/*
 * Memory snapshot for one scenario in megabytes and percent, passed to `reportMemorySnapshot`
 * along with `extras`.
 */
package app.telemetry

data class MemoryContent(
    val scenario: String,
    val startMb: Int,
    val peakMb: Int,
    val endMb: Int,
    val avgMb: Int,
    val avgUsagePct: Int,
    val didHitLowMemory: Boolean,
    val sampleCount: Int,
    val extras: Map<String, Any?>
)
