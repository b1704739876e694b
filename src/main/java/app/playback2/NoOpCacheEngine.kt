/*
 * Implements CacheEngine so that every command does nothing, which lets it stand in as the default
 * engine before a working one is installed.
 */
package app.playback2

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

internal class NoOpCacheEngine : CacheEngine {
    override fun startCaching(
        url: String,
        cacheKey: String,
        contentType: String?,
        contentLength: Long,
    ) {
    }

    override fun prefetch(track: PlaybackTrack) {
    }

    override fun cancelPrefetch(track: PlaybackTrack) {
    }

    override fun play() {
    }

    override fun seekTo(positionMs: Long) {
    }

    override fun reset() {
    }

    override fun releaseTrack(trackId: String) {
    }

    /**
     * Nothing ever emits into this shared flow, so collectors suspend and receive no events.
     */
    override val events: Flow<PlayerEvent> = MutableSharedFlow()
    /**
     * Always zero, because nothing is ever cached.
     */
    override val cachedBytes: Long get() = 0
    override val isPlaying: Boolean = false
}
