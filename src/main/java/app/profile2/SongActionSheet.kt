package app.profile2

import androidx.compose.runtime.Composable
import app.home2.Song
import app.player.ui.NowPlayingActionSheet
import community.ReportTarget
import community.ReportTarget2

/**
 * The compact action sheet of a recommendation playlist's song: play next, dislike, and report
 * unless the song is the user's own. [likeCount] is shown beside the artist. Not [compact], it is
 * the now-playing page's full "more" sheet (save, recreate and reference too). The user's own
 * works (ProfileWorkCoordinator.isOwnSong) are offered download, not report, and, compact, unpublish.
 */
@Composable
internal fun SongActionSheet(
    app: AppShell,
    song: Song,
    onDismiss: () -> Unit,
    onPlayNext: (() -> Unit)?,
    likeCount: String,
    compact: Boolean = true,
) {
    val actions = app.songActionController
    // The user's own: the song carries the user's id or is one of the user's works.
    val isOwner = app.playlistRouter.isOwnSong(song)
    NowPlayingActionSheet(
        song = song,
        isSaved = song.songId?.let { app.songInteractions.collectedStates[it] } ?: false,
        isLiked = actions.isSongLiked(song),
        isDisliked = actions.isSongDisliked(song),
        canReport = !isOwner,
        canDownload = isOwner,
        compact = compact,
        isOwner = isOwner,
        onPlayNext = onPlayNext,
        subtitle = likeCount,
        onDismiss = onDismiss,
        onSave = { actions.toggleSave(song) },
        onRecreate = { app.songCreation.recreateSong(song, false) },
        onReference = { app.songCreation.referenceSong(song) },
        onDislike = { actions.toggleDislike(song, showFeedback = true) {} },
        onReportRequested = { onFinished ->
            val songId = song.songId
            // A song without an id cannot be reported; the sheet still closes.
            if (songId == null) {
                onFinished()
            } else {
                app.feedActions.open(ReportTarget(ReportTarget2.Song, songId, song.userId, "recommendation_playlist"), teardownPanel = onFinished)
            }
        },
        onDownload = { song.songId?.let(app.playlistRouter::findSong)?.let(app.playlistRouter::download) },
        onUnpublish = { app.playlistRouter.unpublishSong(song, onDismiss) },
    )
}
