/*
 * Shows a full-screen song detail page, logs a "NowPlaying" overlay page view, and connects the
 * page's song-id callbacks to AppShell services. Most callbacks look the id up in
 * playlistRepository's song list and do nothing when it is absent. The count callbacks read from
 * the interaction maps or playlistStore instead. The shared MutableState<Song?> is the selection:
 * the "more" action writes a song into it, and back sets it to null and also clears the repository
 * queue.
 */
package app.profile2

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.config.FeatureFlags
import app.analytics.AemPageTracking
import app.home2.Song
import app.player.ui.AppSongDetailScreen
import app.player.ui.SongDetailDependencies
import app.share.api.ShareEntrySource
import app.share2.ShareSongSnapshot

internal class NowPlayingLambda(
    private val appShell: AppShell,
    private val featureFlags: FeatureFlags,
    private val state: MutableState<Song?>,
) {
    @Composable
    operator fun invoke() {
        AemPageTracking.TrackAemOverlayPage(pageName = "NowPlaying")
        // The page hands each action a song id; the song is looked up in the detail page's queue.
        val interactions = appShell.songInteractions
        // isLiked asks songActionController when the song is in the list, and otherwise falls back
        // to interactions.songLikes, defaulting to false. The like and comment counts come from
        // interaction maps keyed by id, and shareCount comes from the first playlistStore item
        // with that id; any missing entry yields null. showsMinibar is read once each time this
        // composes.
        val actions =
            SongDetailDependencies(
                songDetail = appShell.playlistRepository,
                playback = appShell.homeFeedState,
                playbackCoordinator = appShell.playbackQueue,
                lyrics = appShell.homeFeedRoute,
                isLiked = { id -> songById(appShell, id)?.let(appShell.songActionController::isSongLiked) ?: (interactions.songLikes[id] ?: false) },
                likeCount = { id -> interactions.likeCounts[id]?.toLong() },
                commentCount = { id -> interactions.commentCounts[id]?.toLong() },
                shareCount = { id -> appShell.playlistStore.items.firstOrNull { it.songId == id }?.shareCount?.toLong() },
                ensureInteractionSummary = { id -> songById(appShell, id)?.let { enqueueSong(appShell, it) } },
                onLike = { id -> songById(appShell, id)?.let(appShell.songActionController::toggleSave) },
                onComments = { id -> songById(appShell, id)?.let(appShell.appActions::startThreadForSong) },
                onShare = { id -> songById(appShell, id)?.let { playSongNow(appShell, it) } },
                onMore = { id -> songById(appShell, id)?.let { onSongSelected(state, it) } },
                onLyrics = { id -> songById(appShell, id)?.let(appShell.playbackQueue::playSong) },
                onMakeSimilar = { id -> songById(appShell, id)?.let { onSongPlay(appShell, it) } },
                showsMinibar = appShell.playbackQueue.canShowMiniPlayer(),
            )

        // enabled is true on every page except PageState.Create; there it is true only while
        // nowPlaying is visible.
        AppSongDetailScreen(
            dependencies = actions,
            onBack = { clearSelection(appShell, state) },
            enabled = appShell.navigationState.currentPage() !=
                PageState.Create ||
                appShell.nowPlaying.isVisible(),
            modifier = Modifier.fillMaxSize(),
        )
    }

    /** The detail page's song with this id, as its queue holds it. */
    private fun songById(
        appShell: AppShell,
        songId: String,
    ): Song? = appShell.playlistRepository.state.songs.firstOrNull { it.songId == songId }

    /**
     * Backs onMore by storing the chosen song in the shared selection state.
     */
    private fun onSongSelected(
        state: MutableState<Song?>,
        song: Song,
    ) {
        state.value = song
    }

    /**
     * Backs onMakeSimilar. For example, if sourceId is "t1" and sourceSongId is "s1", a song with
     * id "s1" goes to recreateFromTemplate(song, "t1"), while one with id "s2" goes to
     * recreateSong(song, false).
     */
    private fun onSongPlay(
        appShell: AppShell,
        song: Song,
    ) {
        // The template id the queue was started with is only reused when it was recorded for this
        // same song.
        val theme =
            appShell.playlistRepository.state
                .sourceId
                ?.takeIf { appShell.playlistRepository.state.sourceSongId == song.songId }
        // Falls through to plain recreation both when no template id is stored and when it was
        // recorded for a different song.
        if (theme != null) {
            appShell.songCreation.recreateFromTemplate(song, theme)
        } else {
            appShell.songCreation.recreateSong(song, false)
        }
    }

    /**
     * Backs onBack, resetting both the shared selection and the repository queue.
     */
    private fun clearSelection(
        appShell: AppShell,
        state: MutableState<Song?>,
    ) {
        state.value = null
        appShell.playlistRepository.clearQueue()
    }

    private fun enqueueSong(
        appShell: AppShell,
        song: Song,
    ) {
        // Backs ensureInteractionSummary by passing the song to loadSongStatus with its flag set
        // to true.
        appShell.songActionController.loadSongStatus(song, true)
    }

    /**
     * Backs onShare, despite its name: it copies id, title, cover, audio, artist and duration into
     * a snapshot and sends it through eventFlow tagged with the NOW_PLAYING entry source.
     */
    private fun playSongNow(
        appShell: AppShell,
        song: Song,
    ) {
        appShell.eventFlow.shareSongFrom(
            ShareSongSnapshot(song.songId, song.title, song.coverUrl, song.audioUrl, song.artist, song.durationMs),
            ShareEntrySource.NOW_PLAYING,
        )
    }
}
