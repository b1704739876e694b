package app.telemetry

/** The token of a traced flow: the [SessionToken] of its session. */
typealias PerformanceToken = SessionToken

/**
 * Traces a flow (for example a generation) as a session of the current [PlaybackSession] in
 * [SessionHolder], read at each call so a session installed later is used.
 */
object PerformanceTracer {
    fun current(): PerformanceTracer = this

    fun begin(scenario: String, extras: Map<String, Any?>): PerformanceToken =
        SessionHolder.session.start(scenario, extras)

    fun end(token: PerformanceToken) {
        SessionHolder.session.end(token)
    }
}
