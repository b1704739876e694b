/*
 * Logs a comment panel close event when a Compose disposable effect is torn down. The open
 * duration is measured from a start timestamp on the same elapsedRealtime clock.
 */
package app.community.comments

import android.os.SystemClock
import androidx.compose.runtime.DisposableEffectResult
import app.analytics2.AnalyticsEvents
import app.analytics.PageTracker
import app.analytics2.TelemetryHub
import app.comments.CommentManager

/**
 * The coordinator supplies the thread id at disposal time. startTime must come from
 * SystemClock.elapsedRealtime for the subtraction to mean anything.
 */
internal class CommentCloseEffect(
    private val coordinator: CommentManager,
    private val startTime: Long,
) : DisposableEffectResult {
    override fun dispose() {
        // The reason is always system_close, whatever caused disposal, and a negative difference
        // is clamped to zero.
        TelemetryHub.instance.track(
            AnalyticsEvents.panelClose(
                panelName = "comment",
                panelId = coordinator.threadId,
                durationMs = (SystemClock.elapsedRealtime() - startTime).coerceAtLeast(0L),
                closeReason = "system_close",
                pageContext = PageTracker.instance.currentContext,
            )
        )
    }
}
