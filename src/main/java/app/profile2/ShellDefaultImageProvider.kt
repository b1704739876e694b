package app.profile2

import app.AppServices
import app.home2.DefaultImageProvider
import app.home2.Song
import app.resources.ResourceIds
import community.PlaylistSong
import feed.SongDetail

/** What the home page's store reports to the shell: loads to prefetch for, and home-feed playback to start. */
internal class ShellDefaultImageProvider(private val app: AppShell) : DefaultImageProvider {
    /** The songs' content (lyrics, highlights) is fetched ahead of their being shown. */
    override fun preload(songs: List<SongDetail>) {
        AppServices.instance.contentPrefetcher.prefetch(songs.map { it.id })
    }

    /** Home playback starts once the home page and the home feed's recommendations are there; it starts at most once. */
    override fun onHomeLoaded() {
        if (app.playlistStore.isFeedLoaded) app.playbackQueue.bootstrapPlayback()
    }

    override fun onLoadMoreFailed() {
        app.showToast(app.getStringResource(ResourceIds.loadFailedText))
    }

    override fun onItemsAppended(items: List<Song>) {
        AppServices.instance.contentPrefetcher.prefetch(items.mapNotNull { it.songId })
    }

    override fun onPlaylistLoaded(songs: List<PlaylistSong>) {
        AppServices.instance.contentPrefetcher.prefetch(songs.map { it.songId })
    }
}
