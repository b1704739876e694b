/*
 * Immutable snapshot of the player's queue, current position, playback flags and repeat and
 * shuffle settings.
 */
package app.playback2

data class MusicPlayerState(
    val queue: List<QueueEntry> = emptyList(),
    val currentIndex: Int = -1,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val durationMs: Long = 0L,
    val repeatMode: RepeatMode2 = RepeatMode2.All,
    val shuffle: Boolean = false,
    val queueSourceKey: String? = null,
    val queuePolicy: PlaybackQueuePolicy = PlaybackQueuePolicy.Default
) {
    /**
     * Null for the default -1 or any out-of-range index, since getOrNull never throws.
     */
    val currentItem: QueueEntry? get() = queue.getOrNull(currentIndex)
    val currentTrack: PlaybackTrack? get() = currentItem?.track
}
