/*
 * Song details for sharing; only the title is non-nullable.
 */
package app.share2

data class ShareSongSnapshot(
    val songId: String?,
    val title: String,
    val coverUrl: String?,
    val audioUrl: String?,
    val artist: String? = null,
    val durationMs: Long? = null,
)
