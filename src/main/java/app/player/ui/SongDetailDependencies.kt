/*
 * Groups the queue controller and queue state, the playback controller, the song state manager,
 * String-keyed lookups and callbacks, and a minibar flag into one holder.
 */
package app.player.ui

import app.playback.PlaybackController
import app.playback.QueueController
import app.playback.QueueState
import app.playback.SongStateManager

/**
 * The three count lookups return nullable Long values, so callers must handle a missing count;
 * equals, hashCode and copy cover every field as usual for a data class.
 */
data class SongDetailDependencies(
    val songDetail: QueueController,
    val playback: QueueState,
    val playbackCoordinator: PlaybackController,
    val lyrics: SongStateManager,
    val isLiked: (String) -> Boolean,
    val likeCount: (String) -> Long?,
    val commentCount: (String) -> Long?,
    val shareCount: (String) -> Long?,
    val ensureInteractionSummary: (String) -> Unit,
    val onLike: (String) -> Unit,
    val onComments: (String) -> Unit,
    val onShare: (String) -> Unit,
    val onMore: (String) -> Unit,
    val onLyrics: (String) -> Unit,
    val onMakeSimilar: (String) -> Unit,
    val showsMinibar: Boolean,
)
