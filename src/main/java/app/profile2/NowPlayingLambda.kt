package app.profile2

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.analytics.AemPageTracking
import app.home2.Song
import app.player.ui.AppSongDetailScreen
import app.player.ui.SongDetailActions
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
        // Each slot is bound by parameter label, so the label, not the referenced member's name,
        // decides which callback that slot receives.
        val actions =
            SongDetailActions(
                likedId = appShell.playlistRepository,
                shared = appShell.homeFeedState,
                share = appShell.playbackQueue,
                quantity = appShell.homeFeedRoute,
                getCount = appShell.inspirationStore::isLiked,
                getShareCount = appShell.songInteractionStore.playCounts()::get,
                isLiked = appShell.songInteractionStore.shareCounts()::get,
                toggleSave = appShell.inspirationStore::shareCount,
                toggleLike = { song: Song -> enqueueSong(appShell, song) },
                playWhenSeekAvailable = appShell.inspirationStore::toggleLike,
                onPlaySong = appShell.appActions::open,
                autoPlaySeekableSong = { song: Song -> playSongNow(appShell, song) },
                playSongUri = { song: Song -> onSongSelected(state, song) },
                enqueueSong = appShell.playbackQueue::openLyricsDetail,
                playLatestOrThread = { song: Song -> onSongPlay(appShell, song) },
                exposureTrackingEnabled = featureFlags.isSongDetailEnabled(),
            )

        AppSongDetailScreen(
            actions = actions,
            onDismiss = { clearSelection(appShell, state) },
            shouldShowUpsell = appShell.navigationState.currentPage() !=
                PageState.Create ||
                appShell.dialogState.isVisible(),
            modifier = Modifier.fillMaxSize(),
        )
    }

    private fun onSongSelected(
        state: MutableState<Song?>,
        song: Song,
    ) {
        state.setPanelSelection(song)
    }

    private fun onSongPlay(
        appShell: AppShell,
        song: Song,
    ) {
        // The stored value is only reused when it was recorded for this same song.
        val theme =
            appShell.playlistRepository.state
                .columnCount
                ?.takeIf { appShell.playlistRepository.state.isPaused == song.songId }
        // Falls through to plain recreation both when columnCount is null and when it was recorded
        // for a different song.
        if (theme != null) {
            appShell.songCreationController.recreateFromTemplate(song, theme)
        } else {
            appShell.songCreationController.recreateSong(song, false)
        }
    }

    private fun clearSelection(
        appShell: AppShell,
        state: MutableState<Song?>,
    ) {
        // Dismissing always clears both the selection and the repository queue.
        state.setPanelSelection(null)
        appShell.playlistRepository.clearQueue()
    }

    private fun enqueueSong(
        appShell: AppShell,
        song: Song,
    ) {
        // The second argument is always true from this screen.
        appShell.inspirationStore.addToLibrary(song, true)
    }

    private fun playSongNow(
        appShell: AppShell,
        song: Song,
    ) {
        // Only these six song fields go into the snapshot, tagged with NOW_PLAYING as the entry
        // source.
        appShell.eventFlow.share(
            ShareSongSnapshot(song.songId, song.title, song.imageUrl, song.audioUrl, song.artistName, song.duration),
            ShareEntrySource.NOW_PLAYING,
        )
    }
}
