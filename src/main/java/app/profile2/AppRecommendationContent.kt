/*
 * Renders a full-width playback summary for one song, building its dependencies from the shell's
 * home feed state, route and playback queue. The prompt state comes from whether the content
 * snapshot has loaded and whether a title exists. Expand taps report the song back through onSong.
 * The dependency callback ignores its argument and always recreates this same song.
 */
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
        // Make-similar gets the song's id; it recreates from this song.
        AppFeedPlaybackSummary(
            dependencies = FeedLyricsDetailDependencies(
                viewModel.homeFeedState,
                viewModel.homeFeedRoute,
                viewModel.playbackQueue
            ) { _ -> viewModel.songCreation.recreateSong(song, false) },
            song = song,
            prompt = songTitle,
            promptState = when {
                // A null snapshot is checked before the title, so a song whose content has not
                // arrived shows Loading even when its title is also blank.
                songContent == null -> LyricsState.Loading
                songTitle.isNullOrBlank() -> LyricsState.Empty
                else -> LyricsState.Content
            },
            modifier = Modifier.fillMaxWidth(),
            onExpandClick = { onSong(song) },
            useNativeSnapshot = true,
            onSeekFinished = viewModel::cancelPendingHighlightStart,
            lyricsHeight = 6.dp,
            lyricsBottomSpace = 6.dp,
            topPadding = 0.dp
        )
    }
}
