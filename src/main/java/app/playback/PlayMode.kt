package app.playback

/**
 * Play order shown by the queue sheet's mode capsule.
 */
enum class PlayMode {
    Ordered,
    Shuffle,
    RepeatOne,
}
