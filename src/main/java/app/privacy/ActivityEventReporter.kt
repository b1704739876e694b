/*
 * Builds a share-event reporter from a JS bridge result and sends its telemetry event at most once
 * per instance.
 */
package app.privacy

import app.analytics2.YunqiPageContext as SharePageContext
import app.analytics2.TelemetryHub
import com.fenridor.music.android.feature.web.jsbridge.JsBridgeResult
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class ActivityEventReporter(private val context: SharePageContext) {
    private val sent = AtomicBoolean(false)

    fun report(channel: String) {
        // compareAndSet lets only the first call, across threads, track; later calls are dropped
        // even with another channel.
        if (sent.compareAndSet(false, true)) TelemetryHub.track(context.toShareEvent(channel))
    }

    companion object {
        fun from(result: JsBridgeResult): ActivityEventReporter? {
            if (!result.success) return null
            val root = result.data as? JsonObject ?: return null
            val data = root.get("data") as? JsonObject ?: return null
            // activity_id and surface come from the root object and songId from its nested data
            // object; a failed result or any missing level yields null.
            return SharePageContext.create(
                root.value("activity_id"),
                root.value("surface"),
                data.value("songId"),
            )?.let(::ActivityEventReporter)
        }

        private fun JsonObject.value(key: String) = (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
    }
}
