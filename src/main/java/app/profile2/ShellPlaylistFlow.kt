package app.profile2

import app.AppServices
import app.comments.Flow
import app.playback.fromSummary
import app.resources.ResourceIds
import community.PlaylistSong
import community.PlaylistSongsPage

/** The player as the opened playlist page sees it: the playlist it plays and its queue. */
internal class ShellPlaylistFlow(private val app: AppShell) : Flow {
    /** The player's queue of a playlist is keyed "playlist:<id>". */
    private fun playingPlaylistId(): String? =
        AppServices.instance.playbackController.queueState.value.queueSourceKey?.removePrefix(PREFIX)
            ?.takeIf { AppServices.instance.playbackController.queueState.value.queueSourceKey?.startsWith(PREFIX) == true }

    private fun toSongs(items: List<PlaylistSong>) = items.mapIndexed { index, song ->
        song.fromSummary(index, app.getStringResource(ResourceIds.playlist_song_subtitle))
    }

    /** Loaded songs of the playlist the player is playing are appended to its queue. */
    override fun addItems(items: List<PlaylistSong>) {
        val playable = items.filter { it.isPlayable }
        if (playable.isEmpty() || playingPlaylistId().isNullOrEmpty()) return
        AppServices.instance.playbackController.addTracks(app.playbackQueue.toPlayerItems(toSongs(playable)))
    }

    override fun currentPlaylistId(): String = playingPlaylistId().orEmpty()

    override fun findSongsPage(playlistId: String): PlaylistSongsPage? = app.playlistStore.categoryTitles[playlistId]

    /** The page's song at [index] is shown in the song player; [play] also starts it. */
    override fun select(index: Int, play: Boolean, fromUser: Boolean) {
        val songs = toSongs(app.createSession.getQueueSongs())
        if (index !in songs.indices) return
        if (play) app.playlistRepository.playSongs(songs, index) else app.homeFeedState.selected = songs[index]
    }

    private companion object {
        const val PREFIX = "playlist:"
    }
}
