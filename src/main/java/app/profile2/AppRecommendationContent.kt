package app.profile2

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.home2.Song
import app.playback.LyricsState
import app.player.ui.AppFeedPlaybackSummary
import app.player.ui.FeedLyricsDetailDependencies
import song.content.SongContentSnapshot

internal class AppRecommendationContent(
    private val viewModel: AppShell,
    private val song: Song,
    private val songTitle: String?,
    private val songContent: SongContentSnapshot?,
    private val onSong: (Song) -> Unit,
) {
    @Composable
    fun content() {
        // Inside the dependencies lambda, song is the lambda's own parameter and shadows the
        // property; onPlay below uses the property.
        AppFeedPlaybackSummary(
            dependencies = FeedLyricsDetailDependencies(
                viewModel.homeFeedState,
                viewModel.homeFeedRoute,
                viewModel.playbackQueue
            ) { song -> viewModel.songCreator.createFromSong(song, false) },
            song = song,
            titleOverride = songTitle,
            lyricsState = when {
                // Order matters: missing content means loading even with a title; only loaded
                // content with a null or blank title is empty.
                songContent == null -> LyricsState.Loading
                songTitle.isNullOrBlank() -> LyricsState.Empty
                else -> LyricsState.Content
            },
            modifier = Modifier.fillMaxWidth(),
            onPlay = { onSong(song) },
            highlightsEnabled = true,
            onHighlightsCancel = viewModel.shellStore::cancelPendingHighlightStart,
            cardSpacing = 6.dp,
            marqueeSpacing = 6.dp,
            selectionPadding = 0.dp
        )
    }
}
