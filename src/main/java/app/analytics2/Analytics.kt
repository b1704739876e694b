package app.analytics2

/**
 * Entry point for plain custom events (name, page, properties). They go to the analytics SDK
 * installed in [AnalyticsDelegateHolder]; the [BusinessTelemetryEvent] overload goes through
 * [TelemetryHub].
 */
object Analytics {
    /** This object, for callers that reach it through an instance. */
    val instance: Analytics
        get() = this

    /** The installed analytics SDK, read at each call so a later install is seen. */
    val provider: AnalyticsClient
        get() = AnalyticsDelegateHolder.delegate

    fun get(): Analytics = this

    fun tracker(): Analytics = this

    fun track(eventName: String, page: String, props: Map<String, String>) {
        AnalyticsDelegateHolder.delegate.trackCustomEvent(eventName, page, props)
    }

    /** Same as [track]. */
    fun event(eventName: String, page: String, props: Map<String, String>) {
        track(eventName, page, props)
    }

    fun track(event: BusinessTelemetryEvent) {
        TelemetryHub.track(event)
    }
}
