package app.playback2

/**
 * Repeat setting of the playback queue: the whole queue or the current track.
 */
enum class RepeatMode2 {
    All,
    One,
}
