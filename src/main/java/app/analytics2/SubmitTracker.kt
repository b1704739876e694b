/*
 * Pairs one submit event with one result event for a publish, profile_edit or download flow.
 * submit starts a monotonic clock and logs the submit event for that kind, and finish logs the
 * matching result with the elapsed milliseconds. Call order matters: finish does nothing before
 * submit, repeated submits are ignored, and only the first finish after submit reports. Page
 * parameters are taken once, at construction. Any other kind logs nothing, but it still starts the
 * clock and uses up finish.
 */
package app.analytics2

import kotlin.time.TimeSource

/** 发布、资料编辑等提交链路的 submit/result 配对器。 */
class SubmitTracker(
    private val kind: String,
    private val subjectId: String,
    private val generationId: String,
    private val detail: String,
    private val count: Int,
    private val publicFlag: Boolean,
    pageName: String,
) {
    private val pageParams = ProfileEvents.pageParams(pageName)
    private var startMark: TimeSource.Monotonic.ValueTimeMark? = null
    private var reported = false

    fun submit() {
        if (startMark != null) return
        startMark = TimeSource.Monotonic.markNow()
        when (kind) {
            "publish" -> ProfileEvents.logEvent(
                "publish_submit",
                EventType.Click,
                mapOf("c1" to subjectId, "c2" to generationId, "c3" to if (publicFlag) "1" else "0", "c4" to count.toString()),
                pageParams,
            )
            "profile_edit" -> ProfileEvents.logEvent(
                "profile_edit_submit",
                EventType.Click,
                mapOf("c1" to detail, "c2" to count.toString()),
                pageParams,
            )
            "download" -> ProfileEvents.logEvent(
                "download_submit",
                EventType.Click,
                mapOf("c1" to subjectId, "c2" to detail, "c3" to "default", "c4" to "unknown"),
                pageParams,
            )
        }
    }

    fun finish(status: String, errorCode: String, moderationStatus: String) {
        // A finish with no earlier submit is dropped, because there is no start time to measure
        // latency from.
        val mark = startMark ?: return
        if (reported) return
        reported = true
        // Negative values are clamped to zero. A result 1.5 seconds after submit gives "1500".
        val latencyMs = mark.elapsedNow().inWholeMilliseconds.coerceAtLeast(0L).toString()
        when (kind) {
            "publish" -> ProfileEvents.logEvent(
                "publish_result",
                EventType.System,
                mapOf("c1" to subjectId, "c2" to status, "c3" to moderationStatus, "c4" to errorCode, "c5" to latencyMs),
                pageParams,
            )
            "profile_edit" -> ProfileEvents.logEvent(
                "profile_edit_result",
                EventType.System,
                mapOf("c1" to detail, "c2" to status, "c3" to errorCode),
                pageParams,
            )
            "download" -> ProfileEvents.logEvent(
                "download_result",
                EventType.System,
                mapOf("c1" to subjectId, "c2" to detail, "c3" to status, "c4" to latencyMs, "c5" to errorCode),
                pageParams,
            )
        }
    }
}
