package app.profile

/** What a creation-result playback request asks the player to do with the selected song. */
enum class PlaybackAction {
    Play,
    Pause,
}
