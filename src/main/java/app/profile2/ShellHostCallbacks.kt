package app.profile2

import app.home2.Song
import app.playback.HostCallbacks
import community.PlaylistSongsPage

/** The home page's lists and the shell's lifecycle as the home feed's playback sees them. */
internal class ShellHostCallbacks(private val app: AppShell) : HostCallbacks {
    /** The home feed: the recommendations the Feed pager shows. */
    override val songs: List<Song>
        get() = app.playlistStore.feedSongs

    /** The rank lists' songs shown in Explore. */
    override val hotSongs: List<Song>
        get() = app.playlistStore.rankItems

    override val tags: Collection<String>
        get() = app.playlistStore.categoryIds

    override val currentSource: String
        get() = "page=${app.navigationState.page} tab=${app.navigationState.subTab}"

    override fun getString(resId: Int, vararg formatArgs: Any): String = app.getStringResource(resId, *formatArgs)

    override fun showToast(message: String) = app.showToast(message)

    /**
     * Keeps the feed index playback reached (columnCount, which PlaybackController compares with the next
     * one); the Feed pager itself follows the playing song through HomeRecommendation's feed job.
     */
    override fun scrollTo(index: Int) {
        app.homeFeedState.columnCount = index
    }

    override fun loadMore() = app.playlistStore.loadMoreExplore()

    /** The category becomes Explore's category list, paged from nextCursor. */
    override fun showCategory(tag: String?, songs: List<Song>, nextCursor: String?, hasMore: Boolean) {
        val store = app.playlistStore
        store.exploreCategoryId = tag
        store.exploreItems.clear()
        store.exploreItems.addAll(songs)
        store.nextKey = nextCursor
        store.canLoadMore = hasMore
    }

    override fun findPlaylist(id: String): PlaylistSongsPage? = app.playlistStore.categoryTitles[id]

    override fun hasHomeFeed(): Boolean = app.playlistStore.feedSongs.isNotEmpty()

    override fun isAttached(): Boolean = app.isAttached

    override fun isResumed(): Boolean = app.isResumed
}
