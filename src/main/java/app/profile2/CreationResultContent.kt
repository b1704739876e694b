package app.profile2

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import app.analytics.AemPageTracking
import app.analytics2.AnalyticsEvents
import app.analytics2.OpenOutputStore
import app.analytics2.TelemetryHub
import app.profile.PlayerViewModel
import app.profile.ui.CreationResultDetailScreen
import app.resources.ResourceIds
import dialog.ToastController
import kotlin.text.isBlank

/**
 * Hosts the creation result overlay. It routes each detail screen callback to the app shell and
 * reports most user actions through trackAction before running them.
 */
class CreationResultContent(
    private val appShell: AppShell,
    private val toastController: ToastController
) {
    @Composable
    fun Content() {
        // With no current creation this returns before any effect is registered, so nothing is
        // drawn and no effect is launched.
        val playerViewModel = appShell.userStore.currentCreation ?: return
        AemPageTracking.TrackAemOverlayPage("CreationResult")

        // Collected as Compose state so that each playback position update recomposes the screen.
        val currentPosition = appShell.playbackQueue.positionFlow.collectAsState()
        val playerState = playerViewModel.stateFlow

        // Look the generation up in the keyed generations first, then in the recent ones
        val resultData = appShell.songSeedStore.generationsById.values.firstOrNull {
                it.generationId == playerState.value.generationId
            } ?: appShell.songSeedStore.recentGenerations.firstOrNull {
                it.generationId == playerState.value.generationId
            }
        // Copied to a list so the effect key below compares the queued songs by content at this
        // moment.
        val queuedSongs = appShell.userStore.queuedSongs.toList()

        // Restarts, cancelling the previous run, whenever the view model, the looked-up generation
        // or the queued songs change. It also runs when resultData is null.
        LaunchedEffect(playerViewModel, resultData, queuedSongs) {
            playerViewModel.applyCreationResult(resultData, appShell)
        }

        // Runs for as long as this view model stays in composition. It is cancelled when the
        // overlay leaves or a different view model arrives.
        LaunchedEffect(playerViewModel) {
            playerViewModel.collectStates(appShell)
        }

        LaunchedEffect(playerViewModel) {
            playerViewModel.refresh()
        }

        // On leaving, clears the open output so no output stays marked open after the overlay
        // closes.
        DisposableEffect(playerViewModel) {
            onDispose {
                EffectDisposable()
            }
        }

        val currentSongId = appShell.homeFeedState.currentSongId
        val isPlaying = appShell.homeFeedState.isPlaying
        // Converted to Long because the detail screen takes positions in milliseconds.
        val currentPositionMs = currentPosition.value.toLong()
        val durationMs = appShell.homeFeedState.durationMs
        val audioDuration = appShell.userStore.audioDuration
        val statusText = appShell.userStore.statusText

        CreationResultDetailScreen(
            creation = playerViewModel,
            currentPlayingId = currentSongId,
            isPlaying = isPlaying,
            currentPositionMs = currentPositionMs,
            playbackDurationMs = durationMs,
            audioDuration = audioDuration,
            statusText = statusText,
            onDismiss = appShell.playlistRouter::dismiss,
            onTextChange = { text -> appShell.playlistRouter.updateText(playerViewModel, text) },
            onRefresh = appShell.playlistRouter::refresh,
            onSelectOutput = { songId ->
                trackAction(playerViewModel, "select_output", songId)
                playerViewModel.selectSong(songId)
                appShell.playlistRouter.playSelected(playerViewModel)
            },
            onTogglePlayback = {
                trackAction(
                    playerViewModel,
                    if (appShell.homeFeedState.isPlaying &&
                        appShell.homeFeedState.currentSongId == playerViewModel.stateFlow.value.selectedSongId
                    ) "pause" else "play"
                )
                appShell.playlistRouter.togglePlayback(playerViewModel)
            },
            onSeek = { songId, positionMs -> appShell.playlistRouter.seekTo(playerViewModel, songId, positionMs) },
            onEditAgain = {
                val mySong = appShell.playlistRouter.findSong(playerViewModel)
                if (mySong != null) {
                    // Status is matched case-insensitively. A failed song goes back to editing and
                    // any other song is recreated, and the tracked name follows the same branch.
                    val failed = mySong.status.equals("FAILED", ignoreCase = true)
                    trackAction(playerViewModel, if (failed) "edit_again" else "recreate")
                    if (failed) {
                        appShell.creationActions.editAgain(mySong)
                    } else {
                        appShell.creationActions.recreate(mySong)
                    }
                }
            },
            onRegenerate = {
                val mySong = appShell.playlistRouter.findSong(playerViewModel)
                if (mySong != null) {
                    trackAction(playerViewModel, "regenerate")
                    // Regeneration gets the credits opener and the overlay closer as callbacks.
                    appShell.regenerator.regenerate(
                        mySong,
                        appShell.sessionHandler::openCredits,
                        appShell.playlistRouter::closeCreationResult
                    )
                }
            },
            onOpenOptions = { appShell.playlistRouter.openOptions(playerViewModel) },
            onUnpublish = {
                trackAction(playerViewModel, "unpublish")
                toastController.show(
                    appShell.getStringResource(ResourceIds.unpublishLoadingToast),
                    60000L,
                    "creation_result_unpublish_loading_toast",
                    loading = true
                )
                appShell.playlistRouter.unpublish(playerViewModel)
            },
            onShare = {
                val mySong = appShell.playlistRouter.findSong(playerViewModel)
                if (mySong != null) {
                    // Sharing reports no analytics action.
                    appShell.shareController.share(mySong)
                }
            },
            onDownload = {
                val mySong = appShell.playlistRouter.findSong(playerViewModel)
                if (mySong != null) {
                    trackAction(playerViewModel, "download")
                    appShell.playlistRouter.download(mySong)
                }
            },
            onDislike = {
                val mySong = appShell.playlistRouter.findSong(playerViewModel)
                if (mySong != null) {
                    trackAction(playerViewModel, "dislike")
                    // The toast and the song update use the dislike state returned in the
                    // callback. The toast shows for 3000 ms.
                    appShell.playlistRouter.toggleDislike(mySong, false) { disliked ->
                        playerViewModel.updateSong(mySong.id, disliked = disliked)
                        toastController.show(
                            appShell.getStringResource(
                                if (disliked) ResourceIds.dislikeFeedbackToast else ResourceIds.dislikeRemovedToast
                            ),
                            3000L,
                            if (disliked) "recommendation_dislike_feedback_toast" else "dislike_removed_toast"
                        )
                    }
                }
            },
            onRename = { title ->
                trackAction(playerViewModel, "rename")
                appShell.playlistRouter.rename(playerViewModel, title) {
                    // No duration is passed, so the controller's default applies.
                    toastController.show(
                        appShell.getStringResource(ResourceIds.renameSuccessToast),
                        testTag = "creation_result_rename_success_toast"
                    )
                }
            },
            onDelete = {
                trackAction(playerViewModel, "delete")
                appShell.playlistRouter.delete(playerViewModel)
            },
            modifier = Modifier.fillMaxSize()
        )
    }

    // Reports an action on the creation result; skipped while the generation id is blank
    private fun trackAction(playerViewModel: PlayerViewModel, action: String, actionSongId: String? = null) {
        // Reads the state when the action happens, not when the screen was composed.
        val currentState = playerViewModel.stateFlow.value
        if (currentState.generationId.isBlank()) {
            return
        }

        // When no song id is passed, the selected song is reported. The select_output action
        // passes the tapped id because it is tracked before selectSong runs.
        TelemetryHub.track(
            event = AnalyticsEvents.creationResultAction(
                creationId = currentState.generationId,
                songId = actionSongId ?: currentState.selectedSongId,
                action = action
            )
        )
    }

    /**
     * Runs from onDispose, outside composition.
     */
    private fun EffectDisposable() {
        OpenOutputStore.setOpenOutput(null, null)
    }
}
