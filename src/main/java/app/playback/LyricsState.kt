package app.playback

/**
 * Loading state of a song's text (lyrics or prompt): Idle before any request, Loading while one
 * runs, then Content, Empty or Error.
 */
enum class LyricsState {
    Idle,
    Loading,
    Content,
    Empty,
    Error,
}
