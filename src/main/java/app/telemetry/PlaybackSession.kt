package app.telemetry

/**
 * A measured session: [start] opens one for a scenario and returns its token, [end] closes it.
 */
interface PlaybackSession {
    fun start(scenario: String, extras: Map<String, Any?>): SessionToken

    fun end(token: SessionToken)
}
