/*
 * Holds which playback source is active: its type, optional id and public flag.
 */
package app.playback

data class ActivePlaybackSource(
    val type: String,
    val id: String? = null,
    val isPublic: Boolean = false,
)
