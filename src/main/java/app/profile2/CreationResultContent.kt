/*
 * Renders the creation result detail screen for the profile's player view model and wires each
 * screen action to routing, generation, sharing, telemetry and toast calls. Content draws nothing
 * when the user store has no profile info. Otherwise it resolves the result data by generation id
 * and starts three effects keyed on the view model: applying that result, collecting identity and
 * prefetching tracks. On disposal it clears the open output in OpenOutputStore. Callbacks that act
 * on a work look it up through findWork first and do nothing when none is found, and trackAction
 * reports many actions but skips them while the generation id is blank.
 */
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
 * The shell and toast controller are held for the lifetime of this object and are read inside the
 * action lambdas when they fire, not when they are built.
 */
class CreationResultContent(
    private val appShell: AppShell,
    private val toastController: ToastController
) {
    @Composable
    fun Content() {
        // Because this return comes before every effect, a null profileInfo also means no effects
        // start and no disposal runs.
        val playerViewModel = appShell.userStore.profileInfo ?: return
        AemPageTracking.TrackAemOverlayPage("CreationResult")

        // collectAsState makes this composable recompose on each queueFlow emission, and the value
        // is later turned into the position passed to the screen.
        val currentPosition = appShell.playbackQueue.queueFlow.collectAsState()
        // Only the current value of this flow is read below, and no collectAsState is applied to
        // it here.
        val playerState = playerViewModel.stateFlow

        // Look the generation up in the keyed generations first, then in the recent ones
        val resultData = appShell.generation.statusById.values.firstOrNull {
                // Both lookups compare against the generation id in the view model's current
                // state. When neither matches, resultData is null and is still passed to the apply
                // effect.
                it.generationId == playerState.value.generationId
            } ?: appShell.generation.generations.firstOrNull {
                it.generationId == playerState.value.generationId
            }
        // toList builds a new list, so a change in the works items gives a different effect key
        // and restarts the apply effect.
        val queuedSongs = appShell.userStore.worksItems.toList()

        // The effect is cancelled and relaunched whenever the view model, the resolved result or
        // the works snapshot changes.
        LaunchedEffect(playerViewModel, resultData, queuedSongs) {
            ApplyCreationResultSuspend(resultData, appShell, playerViewModel).invokeSuspend()
        }

        // Because this effect is keyed only on the view model, identity collection runs once per
        // view model until it changes or the composable leaves.
        LaunchedEffect(playerViewModel) {
            CollectIdentitySuspend(playerViewModel).invokeSuspend()
        }

        LaunchedEffect(playerViewModel) {
            appShell.playlistRouter.detailCoordinator.prefetchTracks(playerViewModel)
        }

        // The dispose action runs when the view model key changes or the screen leaves
        // composition.
        DisposableEffect(playerViewModel) {
            onDispose {
                EffectDisposable()
            }
        }

        val currentSongId = appShell.nowPlaying.currentSongId()
        val isPlaying = appShell.homeFeedState.isPlaying
        // The queue flow value is converted to a Long and handed to the screen as the current
        // position in milliseconds.
        val currentPositionMs = currentPosition.value.toLong()
        val durationMs = appShell.homeFeedState.durationMillis
        val audioDuration = appShell.userStore.coverIndex
        val statusText = appShell.userStore.nickname

        CreationResultDetailScreen(
            creation = playerViewModel,
            currentPlayingId = currentSongId,
            isPlaying = isPlaying,
            currentPositionMs = currentPositionMs,
            playbackDurationMs = durationMs,
            audioDuration = audioDuration,
            statusText = statusText,
            onDismiss = appShell.playlistRouter::closeCreationResult,
            onTextChange = { _ -> appShell.playlistRouter.openPublishFromDetail(playerViewModel) },
            onRefresh = { appShell.playlistRouter.refreshDetail(playerViewModel) },
            onSelectOutput = { songId ->
                trackAction(playerViewModel, "select_output", songId)
                playerViewModel.selectSong(songId)
                appShell.playlistRouter.playDetail(playerViewModel, songId)
            },
            onTogglePlayback = {
                trackAction(
                    playerViewModel,
                    if (appShell.homeFeedState.isPlaying &&
                        appShell.nowPlaying.currentSongId() == playerViewModel.stateFlow.value.selectedSongId
                    ) "pause" else "play"
                )
                appShell.playlistRouter.detailCoordinator.togglePlayback(playerViewModel)
            },
            onSeek = { songId, positionMs -> appShell.playlistRouter.seekDetail(playerViewModel, songId, positionMs) },
            onEditAgain = {
                val mySong = appShell.playlistRouter.findWork(playerViewModel)
                if (mySong != null) {
                    // The status is compared case-insensitively, so "failed" also counts. A failed
                    // work is tracked as "edit_again" and goes to recreateFromWork, and any other
                    // status is tracked as "recreate" and goes to recreateFromWorkPlain.
                    val failed = mySong.status.equals("FAILED", ignoreCase = true)
                    trackAction(playerViewModel, if (failed) "edit_again" else "recreate")
                    if (failed) {
                        appShell.songCreation.recreateFromWork(mySong)
                    } else {
                        appShell.songCreation.recreateFromWorkPlain(mySong)
                    }
                }
            },
            onRegenerate = {
                val mySong = appShell.playlistRouter.findWork(playerViewModel)
                if (mySong != null) {
                    trackAction(playerViewModel, "regenerate")
                    // The generator receives the found work together with showCredits and
                    // closeCreationResult as callbacks.
                    appShell.generator.generate(
                        mySong,
                        appShell.sessionHandler::showCredits,
                        appShell.playlistRouter::closeCreationResult
                    )
                }
            },
            onOpenOptions = { appShell.playlistRouter.detailCoordinator.reuseSession(playerViewModel) },
            onUnpublish = {
                trackAction(playerViewModel, "unpublish")
                toastController.show(
                    appShell.getStringResource(ResourceIds.unpublishLoadingToast),
                    60000L,
                    "creation_result_unpublish_loading_toast",
                    loading = true
                )
                appShell.playlistRouter.detailCoordinator.removeCurrent(playerViewModel)
            },
            onShare = {
                val mySong = appShell.playlistRouter.findWork(playerViewModel)
                if (mySong != null) {
                    appShell.shareController.shareWork(mySong)
                }
            },
            onDownload = {
                val mySong = appShell.playlistRouter.findWork(playerViewModel)
                if (mySong != null) {
                    trackAction(playerViewModel, "download")
                    appShell.playlistRouter.download(mySong)
                }
            },
            onDislike = {
                val mySong = appShell.playlistRouter.findWork(playerViewModel)
                if (mySong != null) {
                    trackAction(playerViewModel, "dislike")
                    // The callback gets the resulting disliked state, writes it into the song
                    // options and shows a 3000 ms toast. The toast's text and test tag follow that
                    // state.
                    appShell.playlistRouter.toggleDislike(mySong, false) { disliked ->
                        playerViewModel.updateSongOptions(mySong.songId, disliked = disliked)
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
                appShell.playlistRouter.renameDetail(playerViewModel, title) {
                    // This toast is shown only from the rename completion callback and uses the
                    // controller's default duration.
                    toastController.show(
                        appShell.getStringResource(ResourceIds.renameSuccessToast),
                        testTag = "creation_result_rename_success_toast"
                    )
                }
            },
            onDelete = {
                trackAction(playerViewModel, "delete")
                appShell.playlistRouter.deleteDetail(playerViewModel)
            },
            modifier = Modifier.fillMaxSize()
        )
    }

    // Reports an action on the creation result; skipped while the generation id is blank
    private fun trackAction(playerViewModel: PlayerViewModel, action: String, actionSongId: String? = null) {
        // The state is read when the action fires, so the fallback song id is the song selected at
        // that moment.
        val currentState = playerViewModel.stateFlow.value
        // An empty or whitespace-only generation id skips reporting entirely.
        if (currentState.generationId.isBlank()) {
            return
        }

        // For example, trackAction(vm, "select_output", "s2") reports song "s2", while
        // trackAction(vm, "delete") reports the currently selected song id.
        TelemetryHub.track(
            event = AnalyticsEvents.creationResultAction(
                creationId = currentState.generationId,
                songId = actionSongId ?: currentState.selectedSongId,
                action = action
            )
        )
    }

    /**
     * This is called only from the onDispose block in Content.
     */
    private fun EffectDisposable() {
        OpenOutputStore.setOpenOutput(null, null)
    }
}
