package app.playback2

/**
 * An engine that can load a track and seek it in one step, so PlaybackController keeps no
 * deferred restore for it.
 */
interface PlaybackControl : CacheEngine {
    fun loadTrackAt(track: PlaybackTrack, startMs: Long)
}
