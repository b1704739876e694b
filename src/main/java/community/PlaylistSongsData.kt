/*
 * Maps a decoded playlist page to PlaylistSongsPage, turning blank strings into null and adjusting
 * per-song flags when the list is the liked list.
 */
package community

import kotlinx.serialization.Serializable

/**
 * All fields have defaults, so keys missing from the response decode without error.
 */
@Serializable
internal data class PlaylistSongsData(
    val items: List<PlaylistSongVO> = emptyList(),
    val nextCursor: String? = null,
    val hasMore: Boolean = false,
    val playlistId: String = "",
    val title: String = "",
    val description: String? = null,
    val detail: PlaylistHeaderDetail? = null,
    val coverUrl: String? = null,
    val songCount: Int = 0,
) {
    /**
     * The description takes a non-blank detail description first, then a non-blank top-level one,
     * else null.
     */
    fun toPlaylistSongs(isLikedList: Boolean = false): PlaylistSongsPage {
        return PlaylistSongsPage(
            playlistId = playlistId,
            title = title,
            description = detail?.description?.takeIf { it.isNotBlank() } ?: description?.takeIf { it.isNotBlank() },
            coverUrl = coverUrl?.takeIf { it.isNotBlank() },
            songCount = songCount,
            items = items.map { item ->
                val song = item.toPlaylistSong()
                // Only an explicit visible == false in the liked list marks a song unavailable; a
                // null visible counts as visible.
                val unavailableInLikedList = isLikedList && item.visible == false
                // A null liked falls back to isLikedList, so songs in the liked list default to
                // liked.
                song.copy(
                    liked = item.liked ?: isLikedList,
                    unavailableInLikedList = unavailableInLikedList,
                )
            },
            nextCursor = nextCursor?.takeIf { it.isNotBlank() },
            hasMore = hasMore,
        )
    }
}
