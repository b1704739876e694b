/*
 * Pairs a play order with a queue boundary; Default respects the user's preference and wraps
 * circularly.
 */
package app.playback2

data class PlaybackQueuePolicy(
    val playOrder: PlayOrder = PlayOrder.RespectUserPreference,
    val boundary: Boundary = Boundary.Circular,
) {
    companion object {
        val Default = PlaybackQueuePolicy()
    }
}
