package app.profile2

import app.AppServices
import app.home2.Song
import app.image.ArtworkLoader
import app.image.RemoteImage
import app.playback.ImageProvider
import community.PlaylistSong
import feed.SongDetail

/**
 * The feed and playlist pages as FeedController sees them: the song-detail player they open
 * (the shell's playlistRepository), cover preloads and the shell's strings.
 */
internal class ShellImageProvider(private val app: AppShell) : ImageProvider {
    override fun playAt(songs: List<Song>, index: Int) {
        app.playlistRepository.playSongs(songs, index)
    }

    /** The label is recorded with the opened song as its source, through playSongs' user id. */
    override fun playAtWithLabel(songs: List<Song>, index: Int, label: String) {
        app.playlistRepository.playSongs(songs, index, label)
    }

    /** An open song-detail player closes, and the feed gets back the loading flag it had before. */
    override fun dismissPlayer(wasLoading: Boolean) {
        if (app.playlistRepository.state.isLoading) app.playlistRepository.clearQueue()
        app.homeFeedState.isLoading = wasLoading
    }

    /**
     * An open song-detail player shows the playlist's queue that just started; when none is open
     * (as on the playlist's first load) the feed gets back its loading flag as for dismissPlayer.
     */
    override fun refreshPlayer(wasLoading: Boolean, firstLoad: Boolean) {
        if (!firstLoad && app.playlistRepository.state.isLoading) app.playlistRepository.refresh()
        else app.homeFeedState.isLoading = wasLoading
    }

    /** The playlist's songs now queued have their content (lyrics, highlights) fetched ahead. */
    override fun replaceQueue(songs: List<PlaylistSong>) {
        AppServices.instance.contentPrefetcher.prefetch(songs.map { it.songId })
    }

    override fun preloadSongs(songs: List<SongDetail>) {
        ArtworkLoader.loadImages(app.context, songs.mapNotNull { RemoteImage.create("cover", it.id, it.coverUrl) })
    }

    override fun resolveString(resId: Int, vararg formatArgs: Any): String = app.getStringResource(resId, *formatArgs)
}
