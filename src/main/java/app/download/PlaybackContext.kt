package app.download

/**
 * What the profile playback session needs from the screen that hosts it: localized texts, toasts,
 * the artist line for the user's own works, and a key that changes when the screen's session does.
 */
interface PlaybackContext {
    /** Artist line of the user's own works in the now-playing item. */
    fun label(): String

    /** Artist text carried by every track queued from the profile. */
    val mediaKey: String

    /** Identifies the current screen session; a load that finds it changed drops its result. */
    val sourceKey: Any?

    fun getString(resId: Int): String

    fun showToast(message: String)
}
