/*
 * Immutable value holding a playlist's header fields and one batch of its songs, plus a cursor and
 * a more-results flag.
 */
package community

data class PlaylistSongsPage(
    val playlistId: String,
    val title: String,
    val description: String?,
    val coverUrl: String?,
    val songCount: Int,
    val items: List<PlaylistSong>,
    val nextCursor: String?,
    val hasMore: Boolean,
)
