/*
 * Holds the current `PlaybackSession`, which starts as `NoOpSession`.
 */
package app.telemetry

object SessionHolder {
    @Volatile
    var session: PlaybackSession = NoOpSession
}
