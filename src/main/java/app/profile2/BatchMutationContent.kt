/*
 * Shows the batch management screen for the batch in the banner and runs that batch's mutation.
 * The screen's run callback guards the batch state, shows a loading toast and submits the batch.
 * The result callback then dismisses that toast, pushes the affected profile tabs, applies the
 * result to the router, and either toasts a summary or parks it in pendingTargetState. All UI
 * state is shared through the MutableState objects and the set passed in.
 */
package app.profile2

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dialog.LoadState
import dialog.ToastController
import app.download.ProfileTab
import app.profile.ui.ProfileBatchManagementScreen
import app.profile.ProfileBatch
import app.profile.ProfileBatchMutationResult
import app.resources.ResourceIds

/**
 * Holds the shared UI state by reference; the private methods receive these same objects again as
 * parameters, so every read and write lands on the caller's state.
 */
internal class BatchMutationContent(
    private val bannerState: MutableState<ProfileBatch?>,
    private val appShell: AppShell,
    private val playlistId: String,
    private val toastController: ToastController,
    private val context: Context,
    private val pendingBatches: MutableSet<ProfileBatch>,
    private val sheetState: MutableState<Boolean>,
    private val authState: MutableState<Boolean>,
    private val pendingTargetState: MutableState<String?>,
) {
    @Composable
    fun Content() {
        // Nothing is drawn while the banner holds no batch; each recomposition rebuilds both
        // callbacks around the batch read here.
        val batch = bannerState.value
        if (batch != null) {
            val downloadController = appShell.playlistRouter.downloadController
            val onRunMutation = {
                runBatchMutation(
                    playlistId = playlistId,
                    batch = batch,
                    toastController = toastController,
                    context = context,
                    appShell = appShell,
                    pendingBatches = pendingBatches,
                    sheetState = sheetState,
                    authState = authState,
                    bannerState = bannerState,
                    pendingTargetState = pendingTargetState,
                )
            }
            // Closing goes through closeBatch, which passes false to setSheetDismissed for
            // sheetState.
            val onClose = { closeBatch(sheetState) }
            ProfileBatchManagementScreen(
                batch = batch,
                downloadController = downloadController,
                onRunMutation = onRunMutation,
                onClose = onClose,
            )
        }
    }

    private fun runBatchMutation(
        playlistId: String,
        batch: ProfileBatch,
        toastController: ToastController,
        context: Context,
        appShell: AppShell,
        pendingBatches: MutableSet<ProfileBatch>,
        sheetState: MutableState<Boolean>,
        authState: MutableState<Boolean>,
        bannerState: MutableState<ProfileBatch?>,
        pendingTargetState: MutableState<String?>,
    ) {
        val state = batch.state.value
        // Runs only for an idle batch in selection mode with at least one song selected; otherwise
        // the tap does nothing, so taps made while a submission is busy are dropped.
        if (state.isBusy || !state.isSelecting || state.selectedSongIds.isEmpty()) {
            return
        }
        // The offline flag only chooses which loading text is shown.
        val loadingMessage = context.getString(
            if (batch.offline) ResourceIds.offlineBatchMutationLoading else ResourceIds.batchMutationLoading,
        )
        // The same string is the key onBatchResult dismisses later, so the two must stay equal.
        toastController.show(
            message = loadingMessage,
            loading = true,
            testTag = "profile_batch_mutation_loading",
            durationMs = 0L,
        )
        batch.submitMutation { result ->
            onBatchResult(
                playlistId = playlistId,
                appShell = appShell,
                toastController = toastController,
                context = context,
                batch = batch,
                pendingBatches = pendingBatches,
                sheetState = sheetState,
                authState = authState,
                bannerState = bannerState,
                pendingTargetState = pendingTargetState,
                result = result,
            )
        }
    }

    private fun onBatchResult(
        playlistId: String,
        appShell: AppShell,
        toastController: ToastController,
        context: Context,
        batch: ProfileBatch,
        pendingBatches: MutableSet<ProfileBatch>,
        sheetState: MutableState<Boolean>,
        authState: MutableState<Boolean>,
        bannerState: MutableState<ProfileBatch?>,
        pendingTargetState: MutableState<String?>,
        result: ProfileBatchMutationResult,
    ) {
        // Results that arrive after the router's current user no longer matches playlistId are
        // dropped before anything else runs, including the loading toast dismissal and
        // applyMyBatch.
        if (playlistId != appShell.playlistRouter.currentUserId()) {
            return
        }
        toastController.dismiss(key = "profile_batch_mutation_loading")
        if (result.acknowledgedIds.isNotEmpty()) {
            // A set turns the song id checks below into lookups instead of list scans.
            val acknowledgedIds = result.acknowledgedIds.toSet()
            // Works and Published are pushed for every result with acknowledged ids; Liked and
            // Collected can be added only for unpublished results.
            val affectedTabs = mutableSetOf(ProfileTab.Works, ProfileTab.Published)
            if (!result.published) {
                when {
                    // Liked is added if its load is still running or it is already pending, or
                    // else when an acknowledged song appears in playlists.
                    appShell.userStore.likedStatus == LoadState.Loading || ProfileTab.Liked in appShell.userStore.pendingIds -> {
                        affectedTabs += ProfileTab.Liked
                    }
                    appShell.userStore.playlists.any { it.songId in acknowledgedIds } -> {
                        affectedTabs += ProfileTab.Liked
                    }
                }
                when {
                    // Collected follows the same rule, checking likedItems for acknowledged songs.
                    appShell.userStore.collectedStatus == LoadState.Loading || ProfileTab.Collected in appShell.userStore.pendingIds -> {
                        affectedTabs += ProfileTab.Collected
                    }
                    appShell.userStore.likedItems.any { it.songId in acknowledgedIds } -> {
                        affectedTabs += ProfileTab.Collected
                    }
                }
            }
            // Example: a published result with two acknowledged ids pushes just Works and
            // Published.
            affectedTabs.forEach(appShell.profileEditor::pushTab)
        }
        // Applied even when no id was acknowledged.
        appShell.playlistRouter.applyMyBatch(result = result)
        // Branch order matters, since full acknowledgement is tested first and then none. For
        // example, 3 acknowledged and 2 not gives the partial text formatted with 3 and 2.
        val finalMessage = when {
            result.isFullyAcknowledged -> context.getString(
                if (result.published) ResourceIds.publishedBatchMutationSucceeded else ResourceIds.batchMutationSucceeded,
            )
            result.acknowledgedIds.isEmpty() -> context.getString(
                if (result.published) ResourceIds.publishedBatchMutationFailed else ResourceIds.batchMutationFailed,
            )
            else -> context.getString(
                ResourceIds.batchMutationPartial,
                result.acknowledgedIds.size,
                result.unacknowledgedIds.size,
            )
        }
        // Feedback waits when the sheet is closed, authState is true and the banner still shows
        // this batch. The message then goes to pendingTargetState instead of a toast, and the
        // batch stays in pendingBatches.
        val shouldDeferFinalFeedback = !sheetState.value &&
            authState.value &&
            bannerState.value == batch
        if (shouldDeferFinalFeedback) {
            pendingTargetState.value = finalMessage
        } else {
            appShell.toast(message = finalMessage)
            // The batch stays pending only while the banner still shows it with the sheet open; a
            // closed sheet or a banner showing another batch removes it.
            if (bannerState.value != batch || !sheetState.value) {
                pendingBatches.remove(batch)
            }
        }
    }
}
