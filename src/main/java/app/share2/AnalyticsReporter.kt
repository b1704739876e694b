/*
 * Turns share clicks and share outcomes into analytics events that carry seven string slots, c1 to
 * c7, and hands each event to an EventSink. Both reporters fill the slots in the same order
 * through buildEvent: channel, source, status, request id, content id, stage and error. The
 * default sink forwards each event to AemAnalytics.trackEvent through the companion, and a sink
 * passed to the constructor replaces that path.
 */
package app.share2

import app.analytics.AemAnalytics

/** 统一处理 Analytics 上报与字段填充. */
class AnalyticsReporter(
    private val sink: EventSink = EventSink { sendEvent(it) },
) {
    /**
     * 上报“点击分享渠道”的埋点.
     */
    fun reportShareClick(channel: String, source: String, requestId: String, contentId: String) {
        // Click events use fixed slots: c3 is always "started", c6 is "preparing" and c7 is empty,
        // so only the channel, source, request id and content id vary.
        sink.send(
            buildEvent(
                name = "music_share_channel_click",
                category = "CLK",
                c1 = channel,
                c2 = source,
                c3 = "started",
                c4 = requestId,
                c5 = contentId,
                c6 = "preparing",
                c7 = "",
            )
        )
    }

    /**
     * 上报“分享结果”的埋点, 错误信息为空时填充空串.
     */
    fun reportShareResult(
        channel: String,
        source: String,
        result: String,
        requestId: String,
        contentId: String,
        stage: String,
        errorMessage: String?,
    ) {
        // A null errorMessage becomes an empty c7, so every result event carries a value in all
        // seven slots.
        sink.send(
            buildEvent(
                name = "music_share_result",
                category = "SYS",
                c1 = channel,
                c2 = source,
                c3 = result,
                c4 = requestId,
                c5 = contentId,
                c6 = stage,
                c7 = errorMessage ?: "",
            )
        )
    }

    private fun buildEvent(
        name: String,
        category: String,
        c1: String,
        c2: String,
        c3: String,
        c4: String,
        c5: String,
        c6: String,
        c7: String,
    ): AnalyticsEvent {
        // The keys are always c1 to c7 and every value is a non-null string.
        val params = mapOf(
            "c1" to c1,
            "c2" to c2,
            "c3" to c3,
            "c4" to c4,
            "c5" to c5,
            "c6" to c6,
            "c7" to c7,
        )
        return AnalyticsEvent(
            name = name,
            category = category,
            params = params,
        )
    }

    private companion object {
        private fun sendEvent(event: AnalyticsEvent) {
            // The name, category and params map are passed on unchanged.
            AemAnalytics.trackEvent(event.name, event.category, event.params)
        }
    }
}
