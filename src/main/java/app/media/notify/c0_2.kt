/*
 * Tracks playback attribution in two steps: update builds a pending context from source and refId,
 * resolved through RecommendSourceCache, and only commit makes it the value getCurrent returns.
 */
package app.media.notify

import app.analytics2.RecommendSourceCache

class AttributionTracker {
    private var current = ProductPlaybackAttributionContext()
    /**
     * Starts equal to current, so a commit before any update keeps the default context.
     */
    private var pending = current

    fun getCurrent(): ProductPlaybackAttributionContext = current

    fun update(source: String, refId: String?) {
        val sourceModule = RecommendSourceCache.resolveSource(source, refId)
        val templateId = RecommendSourceCache.resolvePopularSource(source, refId)
        pending = ProductPlaybackAttributionContext(
            source = source.ifBlank { "unknown" },
            refId = refId?.ifBlank { null },
            templateId = templateId,
            sourceModule = sourceModule,
        )
    }

    fun commit() {
        current = pending
    }
}
