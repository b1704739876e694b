/*
 * Sends one panel-close telemetry event when a Compose disposable effect ends. The effect creates
 * the object with a start timestamp, and dispose sends the time since then.
 */
package app.player.ui

import android.os.SystemClock
import androidx.compose.runtime.DisposableEffectResult
import app.analytics.PageTracker
import app.analytics2.AnalyticsEvents
import app.analytics2.TelemetryHub
import app.home2.Song

class ListeningTimeTracker(
    private val song: Song,
    private val startTime: Long
) : DisposableEffectResult {
    override fun dispose() {
        // Clamped at 0, so a start time later than now gives 0 rather than a negative duration.
        val duration = (SystemClock.elapsedRealtime() - startTime).coerceAtLeast(0L)
        TelemetryHub.instance.track(
            AnalyticsEvents.panelClose(
                panelName = "more_interation",
                panelId = song.songId,
                durationMs = duration,
                closeReason = "system_close",
                pageContext = PageTracker.instance.currentContext
            )
        )
    }
}
