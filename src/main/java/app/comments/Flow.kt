package app.comments

import community.PlaylistSongsPage
import community.PlaylistSong

/**
 * What [PlaybackController] needs from the player that plays the opened playlist.
 */
internal interface Flow {
    /** Hands loaded songs to the player's queue. */
    fun addItems(items: List<PlaylistSong>)

    /** The id of the playlist the player has open, or an empty string when none is open. */
    fun currentPlaylistId(): String

    /** A page of the playlist's songs the player already holds, or null. */
    fun findSongsPage(playlistId: String): PlaylistSongsPage?

    /** Selects the song at [index]; [play] starts it, [fromUser] marks a user's tap. */
    fun select(index: Int, play: Boolean, fromUser: Boolean)
}
