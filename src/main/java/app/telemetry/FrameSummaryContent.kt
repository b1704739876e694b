/*
 * Frame-timing summary for one scenario, passed to `reportFrameSummary`, with free-form keyed
 * values in `extras`.
 */
package app.telemetry

data class FrameSummaryContent(
    val scenario: String,
    val refreshRate: Int,
    val avgFps: Int,
    val jankRatePct: Int,
    val frameCount: Int,
    val maxFrameMs: Int,
    val jankHeavyCount: Int,
    val durationMs: Long,
    val extras: Map<String, Any?>
)
