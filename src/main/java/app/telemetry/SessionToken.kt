/*
 * Handle returned by `PlaybackSession.start` and passed back to `end` to identify one session.
 */
package app.telemetry

data class SessionToken(
    val id: Long,
    val scenario: String,
    val startedAtMs: Long
)
