/*
 * Shows the lyrics pane for one song full screen. Playback and lyrics state come from AppShell,
 * and an overlay page named "LyricsDetail" is reported for tracking.
 */
package app.profile2

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.analytics.AemPageTracking.TrackAemOverlayPage
import app.home2.Song
import app.player.ui.AppFeedLyricsPane
import app.player.ui.FeedLyricsDetailDependencies

/** Lyrics detail pane for a single song. */
internal class LyricsDetailContent(
    private val app: AppShell,
    private val song: Song,
    private val onBack: () -> Unit,
) {
    @Composable
    fun content() {
        TrackAemOverlayPage(pageName = "LyricsDetail")

        AppFeedLyricsPane(
            dependencies = FeedLyricsDetailDependencies(
                playback = app.homeFeedState,
                lyrics = app.homeFeedRoute,
                playbackCoordinator = app.playbackQueue,
                onMakeSimilar = { playSong(app, song) }
            ),
            song = song,
            onBack = onBack,
            modifier = Modifier.fillMaxSize()
        )
    }

    /**
     * Recreates the song with false as the second argument, where the remix deep link passes true.
     */
    private fun playSong(app: AppShell, song: Song) {
        app.songCreation.recreateSong(song, false)
    }
}
