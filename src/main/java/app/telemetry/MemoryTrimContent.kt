/*
 * Data record of one memory-trim event, passed to `reportMemoryTrim`.
 */
package app.telemetry

data class MemoryTrimContent(
    val reason: String,
    val usedMb: Int,
    val usagePct: Int,
    val inForeground: Boolean,
    val activeScenario: String,
    val extras: Map<String, Any?>
)
