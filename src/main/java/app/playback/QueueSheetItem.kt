/*
 * Value holder for one queue row's identifiers, display text and current flag.
 */
package app.playback

data class QueueSheetItem(
    val key: String,
    val contentID: String,
    val title: String,
    val artist: String,
    val coverUrl: String?,
    val playCountLabel: String?,
    val isCurrent: Boolean
)
