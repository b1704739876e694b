/*
 * Runs background price quotes and a confirm flow for one generation request, reading and writing
 * the shared GenerationStore. submit cancels the running primaryTask, waits 300 ms, fetches a
 * price and keeps the cost only if its title ticket is still current. validateAndSend marks the
 * store finished, then repeatedly snapshots the draft, refreshes purchases, fetches a quote and
 * staged models, snapshots again and lets the reconciler choose requote, discard or commit.
 * cancel, finishEditing and any newer validateAndSend bump the counter or gate, so older work
 * stops or is ignored.
 */
package app.generation

import androidx.compose.runtime.snapshots.Snapshot
import app.AppServices
import app.download.SubscriptionHubViewModel
import app.navigation.AccessLevel
import app.navigation.AnalyticsTracker
import app.navigation.GuestAuthAnalytics
import app.resources.ResourceIds
import app.share.result.AppError
import app.share.result.Result2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import music.create.CreateReferenceAudio

/**
 * Coordinates price quoting, submission and the editing state of a generation request.
 */
internal class Submitter(
    private val scope: CoroutineScope,
    private val state: GenerationStore,
    private val billing: SubscriptionHubViewModel,
    private val models: StagedModelManager,
    private val submissionGate: RequestResolver,
    private val host: StringProvider
) {

    private companion object

    /**
     * lastState holds the previously built draft, compared with equals, and stateVersion counts
     * how often it changed.
     */
    private var lastState: AccountRefreshDraft? = null
    private var stateVersion = 0L
    /**
     * Incremented by validateAndSend and finishEditing; a running confirm loop compares its
     * captured value to detect that it has been superseded.
     */
    private var requestCounter = 0L
    private val tracker = AccountReconciler()
    private val requestGate = CreateQuoteTokenIssuer()

    /**
     * The revision rises only when the draft differs from the last build, so two calls with no
     * edit in between return the same revision, which lets validateAndSend spot edits made during
     * its network calls.
     */
    private fun buildState(): RevisionedAccountRefreshDraft {
        val newState = AccountRefreshDraft(
            prompt = state.prompt,
            batchSize = state.batchSize,
            instrumental = state.isInstrumental,
            source = state.sourceMode,
            sourceSongId = state.song,
            references = buildAudioItems()
        )
        if (newState != lastState) {
            lastState = newState
            stateVersion += 1
        }
        return RevisionedAccountRefreshDraft(revision = stateVersion, draft = newState)
    }

    /**
     * Clears the finished flag and pauses only on failure: succeeded = false leaves isPaused true.
     */
    private fun completeRequest(requestId: Long, succeeded: Boolean, onResult: (Long, Boolean) -> Unit) {
        state.isFinished = false
        state.isPaused = !succeeded
        onResult(requestId, succeeded)
    }

    /**
     * Refs are numbered by list position before filtering, so entries [song, empty, media] yield
     * audio1 and audio3; songId wins over mediaId, and entries with neither are dropped.
     */
    private fun buildAudioItems(): List<CreateReferenceAudio> {
        return state.references.mapIndexedNotNull { index, entry ->
            val ref = "audio${index + 1}"
            when {
                !entry.songId.isNullOrBlank() -> CreateReferenceAudio(ref = ref, songId = entry.songId)
                !entry.mediaId.isNullOrBlank() -> CreateReferenceAudio(ref = ref, mediaId = entry.mediaId)
                else -> null
            }
        }
    }

    private fun mapEntry(it: SongRef): ContentVisibility = it.provenance

    fun cancel() {
        state.primaryTask?.cancel()
        requestGate.advance()
    }

    fun submit() {
        state.primaryTask?.cancel()
        // The ticket is tied to the trimmed title, with a blank title treated as null.
        val ticket = requestGate.issue(host.title.trim().ifBlank { null })
        state.primaryTask = scope.launch {
            // Another submit within 300 ms cancels this task before getPrice runs, so rapid edits
            // send one request.
            delay(300)
            val api = AppServices.instance.userSession
            val result = api.getPrice(
                prompt = state.prompt.ifBlank { host.formatString(ResourceIds.lampa) },
                batchSize = state.batchSize,
                instrumental = state.isInstrumental,
                source = state.sourceMode,
                sourceSongId = state.song,
                refAudios = buildAudioItems()
            )
            when (result) {
                is Result2.Success -> {
                    // The cost is kept only if the ticket still matches the current title;
                    // otherwise the result is dropped.
                    if (requestGate.isCurrent(ticket, host.title.trim().ifBlank { null })) {
                        state.pendingIndex = result.value.cost
                    }
                }
                is Result2.Failure -> {
                    // Only guest unauthorized failures are tracked; all other failures leave the
                    // store unchanged.
                    if (host.settings == AccessLevel.Guest && result.error is AppError.UnauthorizedError) {
                        AnalyticsTracker.track(GuestAuthAnalytics.guestApiUnauthorized())
                    }
                }
            }
        }
    }

    fun validateAndSend(requestId: Long, onResult: (Long, Boolean) -> Unit) {
        // isFinished marks a confirm in flight; a repeat call returns without ever calling
        // onResult.
        if (state.isFinished) return
        val title = host.title.trim()
        // A blank title fails at once and leaves the store flags untouched.
        if (title.isEmpty()) {
            onResult(requestId, false)
            return
        }

        requestCounter += 1
        val currentRequest = requestCounter
        state.isFinished = true
        state.isPaused = false
        state.primaryTask?.cancel()
        requestGate.advance()

        scope.launch {
            // The loop body runs again only on Requote; every other path returns.
            while (currentRequest == requestCounter) {
                val snapshot1 = buildState()
                val billingResult = AppServices.instance.billingRepository.refreshPurchases()
                val billingResponse = AppServices.instance.billingRepository.balanceFlow().value?.remaining
                val api = AppServices.instance.userSession
                val quoteEnvelope = api.getPriceOrNull(
                    prompt = snapshot1.draft.prompt.ifBlank { host.formatString(ResourceIds.lampa) },
                    batchSize = snapshot1.draft.batchSize,
                    instrumental = snapshot1.draft.instrumental,
                    source = snapshot1.draft.source,
                    sourceSongId = snapshot1.draft.sourceSongId,
                    refAudios = snapshot1.draft.references
                )
                val modelEnvelope = models.loadStaged(title)

                val snapshot2 = buildState()
                // A newer validateAndSend or finishEditing owns the store flags now, so this only
                // reports failure.
                if (currentRequest != requestCounter) {
                    onResult(requestId, false)
                    return@launch
                }
                // The decision compares the title captured at start and the pre-fetch revision
                // with the current title and post-fetch revision.
                when (tracker.decide(title, snapshot1.revision, host.title.trim(), snapshot2.revision)) {
                    ConfirmAction.Requote -> continue
                    ConfirmAction.Discard -> {
                        completeRequest(requestId, false, onResult)
                        return@launch
                    }
                    ConfirmAction.Commit -> Unit
                }

                // Any missing piece (failed refresh, no balance, no quote, no staged models) ends
                // as a failed, paused request.
                if (billingResult is Result2.Success &&
                    billingResponse != null &&
                    quoteEnvelope != null &&
                    modelEnvelope != null
                ) {
                    // All writes land in one snapshot, so observers never see the new cost without
                    // the new owner and models.
                    Snapshot.withMutableSnapshot {
                        state.pendingIndex = checkNotNull(quoteEnvelope).cost
                        billing.setOwner(title, billingResponse)
                        models.applyStaged(title, checkNotNull(modelEnvelope))
                        state.isFinished = false
                        state.isPaused = false
                    }
                    // Saving runs after the snapshot applies, outside it.
                    models.saveStaged(title, modelEnvelope)
                    onResult(requestId, true)
                } else {
                    completeRequest(requestId, false, onResult)
                }
                return@launch
            }
        }
    }

    fun finishEditing() {
        requestCounter += 1
        state.primaryTask?.cancel()
        requestGate.advance()
        // References are filtered through submissionGate by their provenance; bumping the counter
        // first makes any in-flight confirm report failure.
        val filteredRefs = submissionGate.filterPublic(state.references.toList()) { mapEntry(it) }
        state.references.clear()
        state.references.addAll(filteredRefs)
        // An OwnedPrivate draft falls back to ORIGINAL mode with no source song before visibility
        // becomes public.
        if (state.visibility == ContentVisibility.OwnedPrivate) {
            state.sourceMode = "ORIGINAL"
            state.song = null
        }
        state.visibility = ContentVisibility.PublicContent
        models.reset()
        state.isLocked = false
        state.isFinished = false
        state.isPaused = false
    }
}
