/*
 * Result of a lyric update: whether the line changed, and its text.
 */
package app.media.notify

data class SystemMediaLyricUpdate(
    val changed: Boolean,
    val subtitle: String?,
)
