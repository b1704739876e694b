/*
 * Holds one playlist's display values; data-class equality and copy() cover all ten fields.
 */
package app.comments

/**
 * Title, sub and desc are never null; ids, cover URLs and songCount may be.
 */
internal data class PlaylistContent(
    val title: String,
    val sub: String,
    val desc: String,
    val playlistId: String?,
    val isPublic: Boolean,
    val coverUrl: String?,
    val pendingCoverUrl: String?,
    val songCount: Int?,
    val presentation: PlaylistType,
    val sourceSlotId: String?,
)
