/*
 * The default `PlaybackSession` held by `SessionHolder`: `start` returns a token with id 0 and
 * startedAtMs 0, and `end` ignores it.
 */
package app.telemetry

object NoOpSession : PlaybackSession {
    override fun start(
        scenario: String,
        extras: Map<String, Any?>
    ): SessionToken {
        return SessionToken(
            id = 0,
            scenario = scenario,
            startedAtMs = 0
        )
    }

    override fun end(token: SessionToken) {}
}
