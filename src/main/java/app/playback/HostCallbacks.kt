package app.playback

import app.home2.Song
import community.PlaylistSongsPage

/**
 * What [PlaybackController] needs from the screen that hosts it: the home and hot song lists,
 * strings, toasts, list scrolling and paging, and the host's lifecycle.
 */
interface HostCallbacks {
    /** The home feed's songs, in list order. */
    val songs: List<Song>

    /** The hot list shown in Explore. */
    val hotSongs: List<Song>

    /** The Explore category tags the host knows. */
    val tags: Collection<String>

    /** Names the host's current source, for logs. */
    val currentSource: String

    fun getString(resId: Int, vararg formatArgs: Any): String

    fun showToast(message: String)

    /** Scrolls the home list to [index]. */
    fun scrollTo(index: Int)

    /** Asks for the next page of the home list. */
    fun loadMore()

    /** Shows an Explore category page with its first [songs]. */
    fun showCategory(tag: String?, songs: List<Song>, nextCursor: String?, hasMore: Boolean)

    /** The host's already loaded copy of a public playlist, or null. */
    fun findPlaylist(id: String): PlaylistSongsPage?

    fun hasHomeFeed(): Boolean

    fun isAttached(): Boolean

    fun isResumed(): Boolean
}
