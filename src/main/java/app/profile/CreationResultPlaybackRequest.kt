/*
 * Pairs a playback command with a request id and an optional song id.
 */
package app.profile

data class CreationResultPlaybackRequest(
    val requestId: Long,
    val command: PlaybackAction,
    val songId: String?,
)
