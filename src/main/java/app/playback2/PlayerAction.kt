/*
 * Lists every command the player accepts; being sealed, a when over it can be checked
 * exhaustively, with argument-free commands as data objects.
 */
package app.playback2

sealed interface PlayerAction {
    /**
     * Only tracks and startIndex are required; restartIfActive defaults to true.
     */
    data class PlayQueue(
        val tracks: List<PlaybackTrack>,
        val startIndex: Int,
        val sourceKey: String? = null,
        val restartIfActive: Boolean = true,
        val queuePolicy: PlaybackQueuePolicy = PlaybackQueuePolicy.Default,
    ) : PlayerAction
    /**
     * Like PlayQueue but adds a start position, and sourceKey and queuePolicy have no defaults.
     */
    data class PlayQueueAtPosition(
        val tracks: List<PlaybackTrack>,
        val startIndex: Int,
        val positionMs: Long,
        val sourceKey: String?,
        val queuePolicy: PlaybackQueuePolicy,
    ) : PlayerAction
    /**
     * Shares PlayQueueAtPosition's fields but keeps their defaults.
     */
    data class RestoreQueue(
        val tracks: List<PlaybackTrack>,
        val startIndex: Int,
        val positionMs: Long,
        val sourceKey: String? = null,
        val queuePolicy: PlaybackQueuePolicy = PlaybackQueuePolicy.Default,
    ) : PlayerAction
    data class AddToQueue(val tracks: List<PlaybackTrack>) : PlayerAction
    data class PlayNext(val tracks: List<PlaybackTrack>) : PlayerAction
    data class RemoveTrack(val trackId: String) : PlayerAction
    /**
     * Addresses a queue entry by its numeric uid, unlike RemoveTrack, which goes by track id.
     */
    data class JumpToEntry(val entryUid: Long) : PlayerAction
    data class AbortTransientTrack(val trackId: String) : PlayerAction
    data class PromoteTrack(val track: PlaybackTrack) : PlayerAction
    data object Play : PlayerAction
    data object Pause : PlayerAction
    data object TogglePlayPause : PlayerAction
    data object Stop : PlayerAction
    data object Next : PlayerAction
    data object Previous : PlayerAction
    data class SeekTo(val positionMs: Long) : PlayerAction
    data object CyclePlayMode : PlayerAction
    data object ToggleShuffle : PlayerAction
    /**
     * Sets shuffle to a given value, whereas ToggleShuffle flips it.
     */
    data class SetShuffle(val enabled: Boolean) : PlayerAction
}
