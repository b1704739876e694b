/*
 * Defines the contract for a caching playback engine: it streams PlayerEvents, reports cached
 * bytes and playing state, and takes caching, prefetch and transport commands; notifyEvent and
 * flush do nothing by default.
 */
package app.playback2

import kotlinx.coroutines.flow.Flow

interface CacheEngine {
    val events: Flow<PlayerEvent>
    val cachedBytes: Long
    val isPlaying: Boolean

    fun startCaching(
        url: String,
        cacheKey: String,
        contentType: String?,
        contentLength: Long,
    )

    fun prefetch(track: PlaybackTrack)
    fun cancelPrefetch(track: PlaybackTrack)
    fun play()
    fun seekTo(positionMs: Long)
    fun reset()
    fun releaseTrack(trackId: String)

    fun notifyEvent(source: String, key: String?, trigger: String) {}
    fun flush() {}
}
