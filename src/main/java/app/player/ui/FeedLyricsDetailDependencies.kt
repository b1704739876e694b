/*
 * Groups queue state, the song state manager, the playback controller and one String callback into
 * a single read-only holder.
 */
package app.player.ui

import app.playback.PlaybackController
import app.playback.QueueState
import app.playback.SongStateManager

data class FeedLyricsDetailDependencies(
    val playback: QueueState,
    val lyrics: SongStateManager,
    val playbackCoordinator: PlaybackController,
    val onMakeSimilar: (String) -> Unit,
)
