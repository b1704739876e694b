/*
 * Holds one diagnostic log record; traceId defaults to null and attributes to an empty map.
 */
package app.analytics2

data class DiagnosticLogEntry(
    val level: LogLevel2,
    val tag: String,
    val event: String,
    val stage: String,
    val result: String,
    val traceId: String? = null,
    val attributes: Map<String, String> = emptyMap()
)
