package app.home2

import community.PlaylistSong
import feed.SongDetail

/** What [HomeController] reports to, and asks of, the screen hosting it. */
interface DefaultImageProvider {
    /** Starts loading what the given songs need before they are shown. */
    fun preload(songs: List<SongDetail>)

    /** The latest home load has finished, successfully or not. */
    fun onHomeLoaded()

    /** Loading the next explore page failed. */
    fun onLoadMoreFailed()

    /** New items were appended to the explore list. */
    fun onItemsAppended(items: List<Song>)

    /** The songs of one of the home page's playlists have arrived. */
    fun onPlaylistLoaded(songs: List<PlaylistSong>)
}
