package app.playback

import app.home2.Song
import community.PlaylistSong
import feed.SongDetail

/**
 * What [FeedController] needs from the screen that hosts the feed and playlist pages: opening the
 * player at a song, closing or refreshing it, preloading covers and resolving strings.
 */
interface ImageProvider {
    /** Opens the player at [index] of [songs]. */
    fun playAt(songs: List<Song>, index: Int)

    /** Opens the player at [index] of [songs], labelled with [label]. */
    fun playAtWithLabel(songs: List<Song>, index: Int, label: String)

    /** Leaves the player page; [wasLoading] is the loading flag read before the queue changed. */
    fun dismissPlayer(wasLoading: Boolean)

    /** Refreshes the player page after a playlist started; [firstLoad] is the playlist's flag. */
    fun refreshPlayer(wasLoading: Boolean, firstLoad: Boolean)

    /** Replaces the host's list of playlist songs with [songs]. */
    fun replaceQueue(songs: List<PlaylistSong>)

    /** Starts loading the covers of [songs]. */
    fun preloadSongs(songs: List<SongDetail>)

    fun resolveString(resId: Int, vararg formatArgs: Any): String
}
