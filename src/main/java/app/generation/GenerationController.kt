/*
 * Sends song generation requests from the editor and turns the generator's state stream into UI,
 * credit and tracking updates. Requests enter three ways: trySubmit builds one from the
 * GenerationStore form after an access check, regenerate loads a saved song's recipe and price in
 * a coroutine on scope, and submitRequest sends a request that is already built. All three end in
 * CreateActions.submitRequest. The CreateActions instance is created lazily, and creating it
 * starts the single collector that reacts to job progress, success, failure and cancellation. The
 * fields busy, submitting, pendingId, lastPrompt and pendingCreateId are set at submit time and
 * cleared by that collector or by reset, while GenerationTracker holds per-job maps shared with
 * GenerationQueue.
 */
package app.generation

import app.AppServices
import app.analytics.PageTracker
import app.analytics2.AnalyticsEvents
import app.analytics2.ShareSourceResolver
import app.analytics2.TelemetryHub
import app.devicephone.SessionState
import app.download.ProfileTab
import app.download.SubscriptionHubViewModel
import app.errors.toStringResId
import app.navigation.AnalyticsTracker
import app.navigation.GuestAuthAnalytics
import app.navigation.PendingAction
import app.profile.MySong
import app.push.ForegroundPushBridge
import app.push.PushIntentHelper
import app.push.PushMessage
import app.push.PushSource
import app.resources.ResourceIds
import app.share.result.DisplayError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import music.create.CreateActions
import music.create.CreateReferenceAudio
import music.create.CreateSongRequest
import music.create.CreateTrack
import music.create.GenerationJobStatus
import music.create.LyricsViewModel
import music.create.StreamingGenerationPolicy

internal class GenerationController(
    private val scope: CoroutineScope,
    private val create: GenerationStore,
    private val generation: GenerationTracker,
    private val generationCoordinator: GenerationQueue,
    private val billing: SubscriptionHubViewModel,
    private val gate: RequestResolver,
    private val host: EditorView,
) {
    /**
     * Being lazy lets isGeneratorReady test isInitialized, so activeTitle, cancelJob, updatePolicy
     * and stop can run without creating the generator or starting the collector.
     */
    private val generatorLazy: Lazy<CreateActions> = lazy { createGenerator() }
    /**
     * The coroutine that collects generator.stateFlow, replaced by startCollecting.
     */
    private var job: Job? = null
    /**
     * Set only by trySubmit. On the first snapshot that carries a job id, the collector consumes
     * pendingId credits, saves, and calls setMode(2).
     */
    private var busy = false
    /**
     * Credit amount later passed to billing.consumeCredits. It comes from create.getPendingIndex
     * in trySubmit and from creditCost in submitRequest, and it may be null.
     */
    private var pendingId: Long? = null
    /**
     * Holds the session userId from submit time. The collector compares it with host.getTitle() to
     * decide isOwnRequest, and clears it once a job is picked up or ends.
     */
    private var lastPrompt: String? = null
    /**
     * Non-null only when trySubmit came through submitId. The collector treats that as easyMode
     * for auto-resume analytics and session-expiry handling.
     */
    private var pendingCreateId: Long? = null
    /**
     * The submitRequest counterpart of busy. On the first job id it makes the collector bind the
     * Works tab instead of saving.
     */
    private var submitting = false
    /**
     * Counter passed to the gate as the request token. It only grows and is never reset.
     */
    private var submissionCount = 0L
    /**
     * Client request ids already accepted. It is never cleared, so a repeated id is ignored for
     * the life of this controller.
     */
    private val seenIds = mutableSetOf<Long>()

    private val generator: CreateActions
        get() = generatorLazy.value

    /**
     * Reads the job id from the current generator snapshot, or null while the generator has not
     * been created.
     */
    val activeTitle: String?
        get() = if (isGeneratorReady) {
            val snapshot = generator.stateFlow.value
            snapshot.job?.jobId
        } else {
            null
        }

    val isGeneratorReady: Boolean
        get() = generatorLazy.isInitialized()

    /**
     * Unlike updatePolicy, this forces the generator and its collector into existence.
     */
    fun setPolicy(policy: StreamingGenerationPolicy) {
        generator.updatePolicy(policy)
    }

    fun submitId(clientRequestId: Long) {
        // add returns false for an id already seen, so duplicates never reach trySubmit.
        val inserted = seenIds.add(clientRequestId)
        if (inserted) trySubmit(clientRequestId)
    }

    fun submitNow() {
        trySubmit(createId = null)
    }

    private fun trySubmit(createId: Long?) {
        // Returns silently when the prompt is too long or the host rejects the batch size, before
        // the counter moves and without analytics.
        if (create.isLongPrompt() || !host.hasFlag(create.getBatchSize())) return
        // Every attempt that passes the first guard gets a fresh token, even if the gate then
        // blocks it. For example, a third attempt gets token 3 after two ignored ones.
        val requestId = submissionCount + 1L
        submissionCount = requestId
        when (
            gate.resolveAccess(
                accessMode = host.getSettings(),
                ignored = create.isLocked() || create.isFinished() || create.isPaused(),
                token = requestId,
            )
        ) {
            is SubmitAction.Ignore -> {
                AnalyticsTracker.track(GuestAuthAnalytics.duplicateSubmitBlocked())
                return
            }

            is SubmitAction.RequireAuthentication -> {
                // No request is sent. The pending action carries the token, and the submit fields
                // stay as they were.
                host.setListener(PendingAction.CreateSubmission(requestId))
                return
            }

            is SubmitAction.Submit -> Unit
        }
        // Without a Granted session this returns after the token was consumed and before anything
        // is locked.
        val state = AppServices.instance.authRepository.authStateFlow.value as? SessionState.Granted ?: return
        TelemetryHub.instance.track(
            AnalyticsEvents.creationInputCommit(
                editType = "submit",
                inputLength = create.getPrompt().length,
                hasImage = create.getPrompt().isBlank(),
            ),
        )
        // Locks the form right away; the collector then keeps it in step with
        // snapshot.isSubmitting.
        create.setLocked(true)
        // When hasError is true, streaming is turned off and modelVersionId is also left null
        // further down.
        if (create.hasError()) generator.setStreamingEnabled(false)
        generation.currentTitle = null
        generation.lastSyncedAt = System.currentTimeMillis()
        create.setHasOverlay(false)
        // Clearing the history keeps results from a previous run off screen while the new one
        // runs.
        create.getHistory().clear()
        pendingId = create.getPendingIndex()?.toLong()
        busy = true
        lastPrompt = state.session.userId
        // Null for submitNow, the submitId value otherwise. This is what separates easyMode in the
        // collector.
        pendingCreateId = createId
        generator.submitRequest(
            request = CreateSongRequest(
                prompt = create.getPrompt(),
                customMode = create.hasLyrics() && !create.isInstrumental(),
                title = null,
                lyrics = create.getLyrics().takeIf {
                    // Lyrics are sent only in custom, non-instrumental mode and only when
                    // non-blank; otherwise the field is null.
                    create.hasLyrics() && !create.isInstrumental() && !it.isNullOrBlank()
                },
                instrumental = create.isInstrumental(),
                batchSize = create.getBatchSize(),
                creationEntry = ShareSourceResolver.resolveSource(create.getTitle(), create.getTab()),
                source = create.getSourceMode(),
                refAudios = buildAudioInputs(),
                sourceSongId = create.getSong(),
                modelVersionId = create.getLabel().takeIf { !create.hasError() },
                templateId = create.getDescription() ?: create.getTemplate(),
                playTemplateBizId = create.getActiveTaskTitle(),
            ),
        )
    }

    /**
     * songId wins over mediaId, and entries with neither are dropped. The fallback token uses the
     * 1-based position in the full list, so [empty, media] yields a single entry named "audio2".
     */
    private fun buildAudioInputs(): List<CreateReferenceAudio> {
        return create.getReferences().mapIndexedNotNull { index, item ->
            when {
                !item.songId.isNullOrBlank() -> CreateReferenceAudio(item.refToken ?: "audio${index + 1}", null, item.songId)
                !item.mediaId.isNullOrBlank() -> CreateReferenceAudio(item.refToken ?: "audio${index + 1}", item.mediaId, null)
                else -> null
            }
        }
    }

    /**
     * Regenerates one track and reports the credit result through the two callbacks.
     */
    fun generate(
        work: MySong,
        onInsufficientCredits: () -> Unit,
        onSubmissionStarted: () -> Unit,
    ) = regenerate(work, 1, onInsufficientCredits, onSubmissionStarted)

    /**
     * Same as generate but with no-op callbacks.
     */
    fun generateNow(work: MySong) = regenerate(work, count = 1)

    private fun regenerate(
        work: MySong,
        count: Int,
        onInsufficientCredits: () -> Unit = {},
        onSubmissionStarted: () -> Unit = {},
    ) {
        // A song with no id cannot be priced or reused, so only a message is shown.
        if (work.songId.isNullOrBlank()) {
            host.setTitle(host.formatString(ResourceIds.regenerateUnavailable))
            return
        }
        // The pending-save flag marks a recipe load already in flight. A second tap only repeats
        // the message.
        if (create.isPendingSave()) {
            host.setTitle(host.formatString(ResourceIds.regeneratePreparing))
            return
        }
        // The batch-size and editability checks come after the message checks and fail silently.
        if (!host.hasFlag(count) || !host.isEditable()) return
        PageTracker.instance.sendSongEvent(work.songId, "regenerate", fallbackSurface = "me")
        // Set before launching. The finally below clears it even if getSongRecipe throws.
        create.setPendingSave(true)
        host.setTitle(host.formatString(ResourceIds.regeneratePreparing))
        scope.launch {
            val recipe = try {
                AppServices.instance.userSession.getSongRecipe(work.songId)
            } finally {
                create.setPendingSave(false)
            }
            if (recipe == null) {
                host.setTitle(host.formatString(ResourceIds.regenerateUnavailable))
                return@launch
            }
            val request = CreateSongRequest(
                prompt = recipe.prompt,
                customMode = recipe.customMode && !recipe.instrumental && !recipe.lyrics.isNullOrBlank(),
                title = work.title?.takeIf(String::isNotBlank),
                lyrics = recipe.lyrics.takeIf { recipe.customMode && !recipe.instrumental && !it.isNullOrBlank() },
                instrumental = recipe.instrumental,
                batchSize = count,
                creationEntry = "make_same",
                source = "REUSE",
                refAudios = recipe.references.mapIndexedNotNull { index, item ->
                    when {
                        // A blank ref is replaced by the 1-based position name, the same as
                        // buildAudioInputs.
                        !item.songId.isNullOrBlank() -> CreateReferenceAudio(item.ref.ifBlank { "audio${index + 1}" }, null, item.songId)
                        !item.mediaId.isNullOrBlank() -> CreateReferenceAudio(item.ref.ifBlank { "audio${index + 1}" }, item.mediaId, null)
                        else -> null
                    }
                },
                sourceSongId = work.songId,
            )
            // Prices exactly the fields of the request that will be sent; a null reply ends the
            // flow with the unavailable message.
            val reply = AppServices.instance.userSession.getPriceOrNull(
                prompt = request.prompt,
                batchSize = request.batchSize,
                instrumental = request.instrumental,
                source = request.source,
                sourceSongId = request.sourceSongId,
                refAudios = request.refAudios,
            )
            if (reply == null) {
                host.setTitle(host.formatString(ResourceIds.regenerateUnavailable))
                return@launch
            }
            // The quoted cost is stored in the store even when credits turn out to be
            // insufficient.
            create.setPendingIndex(reply.cost)
            val available = billing.displayCredits
            // A null balance skips the check. With 10 credits and a cost of 12 nothing is
            // submitted; a cost of exactly 10 passes.
            if (available != null && available < reply.cost) {
                onInsufficientCredits()
                return@launch
            }
            onSubmissionStarted()
            // The cost becomes pendingId in submitRequest and is consumed when the job id appears.
            submitRequest(request = request, creditCost = reply.cost.toLong())
        }
    }

    /**
     * Clears busy and sets submitting, so the collector takes the Works-tab branch. It neither
     * locks the form nor touches pendingCreateId.
     */
    fun submitRequest(request: CreateSongRequest, creditCost: Long?) {
        val state = AppServices.instance.authRepository.authStateFlow.value as? SessionState.Granted ?: return
        generation.currentTitle = null
        generation.lastSyncedAt = System.currentTimeMillis()
        create.setHasOverlay(false)
        create.getHistory().clear()
        busy = false
        lastPrompt = state.session.userId
        pendingId = creditCost
        submitting = true
        generator.submitRequest(request)
    }

    /**
     * Clears only this controller's submit state and unlocks the form. GenerationTracker, seenIds
     * and submissionCount are left as they are.
     */
    fun reset() {
        busy = false
        pendingId = null
        lastPrompt = null
        pendingCreateId = null
        submitting = false
        create.setLocked(false)
    }

    fun cancelJob() {
        // Stops the collector first, then disposes the generator only if it was ever created.
        job?.cancel()
        if (isGeneratorReady) generator.dispose()
    }

    /**
     * Does nothing until the generator exists, unlike setPolicy.
     */
    fun updatePolicy(policy: StreamingGenerationPolicy) {
        if (isGeneratorReady) generator.updatePolicy(policy)
    }

    fun stop() {
        if (isGeneratorReady) generator.finish()
    }

    /**
     * Applies the host's current policy and starts collecting before returning, so the collector
     * sees the first snapshot after any submit.
     */
    private fun createGenerator(): CreateActions {
        val generator = CreateActions(
            lyricsViewModel = LyricsViewModel(AppServices.instance.createRepository),
        )
        generator.updatePolicy(host.getStatus())
        startCollecting(generator)
        return generator
    }

    private fun startCollecting(generator: CreateActions) {
        // Cancels any earlier collector so only one reacts to snapshots.
        job?.cancel()
        job = scope.launch {
            generator.stateFlow.collect { snapshot ->
                create.setLocked(snapshot.isSubmitting)
                val value = snapshot.job
                // True when nothing is submitting and the job is absent or not Queued, Generating
                // or Uploading. A null job with no submit in progress therefore counts as stopped.
                val stopped = !snapshot.isSubmitting &&
                    value?.status != GenerationJobStatus.Queued &&
                    value?.status != GenerationJobStatus.Generating &&
                    value?.status != GenerationJobStatus.Uploading
                val error = snapshot.errorMessage
                val current = host.getTitle()
                // The job belongs to the request this controller submitted last
                val isOwnRequest = current.isNotBlank() && lastPrompt == current
                // A job counts only when the host title is set, the job has not failed, and it is
                // either this controller's request, already picked up, or known to the queue.
                val relevant = value != null &&
                    current.isNotBlank() &&
                    value.jobId !in generation.failedIds &&
                    (isOwnRequest ||
                        value.jobId in generation.completedIds ||
                        generationCoordinator.hasGeneration(value.jobId))

                // While a job is live, a snapshot without a job still passes for this controller's
                // own request, so busy and overlay handling run during submission.
                if (!stopped && (if (value == null) isOwnRequest else relevant)) {
                    // Only unfinished jobs with a non-blank id that has not failed are recorded.
                    value?.takeIf { it.isFinished.not() && !it.jobId.isNullOrBlank() && it.jobId !in generation.failedIds }?.also {
                        val easyMode = pendingCreateId != null
                        val activeId = it.jobId
                        generation.currentTitle = activeId
                        // The start time is fixed once per job. It uses lastSyncedAt when that is
                        // positive and the current time otherwise.
                        val startedAt = generation.timestampsByGeneration.getOrPut(activeId) {
                            generation.lastSyncedAt.takeIf { value -> value > 0L } ?: System.currentTimeMillis()
                        }
                        // Track ids are trimmed and empty ones dropped. An empty result becomes
                        // null, so no maps are written.
                        val trackIds = it.tracks.mapNotNull { track -> track.id.trim().takeIf(String::isNotEmpty) }.takeIf(List<String>::isNotEmpty)
                        if (trackIds != null) {
                            generation.idsByGeneration[activeId] = trackIds
                            // putIfAbsent keeps the first start time and slot id seen for a song
                            // across repeated snapshots.
                            trackIds.forEach { id -> generation.durationsBySong.putIfAbsent(id, startedAt) }
                            trackIds.forEachIndexed { index, id ->
                                generation.slotIdsBySong.putIfAbsent(id, generation.slotId(activeId, index))
                            }
                        }
                        generationCoordinator.setMode(activeId, it.submitMode)
                        // add is true only on the first snapshot for this job id, so lyrics
                        // selection, finish and enqueue happen once per job.
                        if (generation.completedIds.add(activeId)) {
                            if (isOwnRequest) generation.statusMessage = activeId
                            generator.selectLyrics(activeId)
                            generator.finish()
                            generationCoordinator.enqueueId(activeId)
                        }
                        // Cleared here so later snapshots are matched through completedIds rather
                        // than isOwnRequest.
                        lastPrompt = null
                        pendingCreateId = null
                        if (easyMode) AnalyticsTracker.track(GuestAuthAnalytics.autoResume("success"))
                    }
                    // The first snapshot that carries a job id settles credits for the trySubmit
                    // path; nulling pendingId stops a second charge.
                    if (busy && !value?.jobId.isNullOrBlank()) {
                        busy = false
                        billing.consumeCredits(pendingId)
                        pendingId = null
                        host.save()
                        host.setMode(2)
                    }
                    // The same settlement for the submitRequest path, which opens the Works tab
                    // instead of saving.
                    if (submitting && !value?.jobId.isNullOrBlank()) {
                        submitting = false
                        billing.consumeCredits(pendingId)
                        pendingId = null
                        host.bindModel(ProfileTab.Works)
                        host.setMode(2)
                    }
                    create.setHasOverlay(false)
                    return@collect
                }
                // Errors are shown only for this controller's request or a pending auto-resume.
                // reset also unlocks the form.
                if (error != null && (isOwnRequest || pendingCreateId != null)) {
                    val easyMode = pendingCreateId
                    if (easyMode != null) AnalyticsTracker.track(GuestAuthAnalytics.autoResume("failed"))
                    reset()
                    generation.currentTitle = null
                    generation.lastSyncedAt = 0L
                    create.setHasOverlay(false)
                    if (easyMode == null) {
                        reportError(error)
                        return@collect
                    }
                    // For a submitId request whose error maps to an expired session, the user is
                    // signed out and the id is handed to setTimestamp instead of showing the
                    // error.
                    if (gate.mapError(easyMode, error.key) is AuthFailure.SessionExpired) {
                        val auth = AppServices.instance.authRepository
                        auth.signOutRemote()
                        host.setTimestamp(easyMode)
                    } else {
                        reportError(error)
                    }
                    return@collect
                }
                // On success the history is replaced with the converted tracks, and the overlay
                // opens only if the host is ready.
                if (value != null && value.status == GenerationJobStatus.Succeeded && relevant) {
                    lastPrompt = null
                    generation.currentTitle = null
                    generation.lastSyncedAt = 0L
                    create.getHistory().clear()
                    create.getHistory().addAll(value.tracks.mapIndexed { index, track -> toTrack(index, track) })
                    create.setHasOverlay(host.isReady())
                    val firstTrack = value.tracks.firstOrNull()
                    val pushDelivered = run {
                        ForegroundPushBridge.tryForegroundDeliver(
                            PushMessage(
                                messageId = "local-generation:${value.jobId}",
                                title = host.formatString(ResourceIds.generationCompletedTitle),
                                text = "",
                                deeplink = PushIntentHelper.getProfileDeeplink(),
                                bizType = "music_generation_completed",
                                source = PushSource.LocalObservation,
                                generationId = value.jobId,
                                songIds = value.tracks.mapNotNull { it.id.trim().takeIf(String::isNotEmpty) },
                                songName = firstTrack?.title,
                                coverUrl = firstTrack?.coverUrl,
                            ),
                        )
                    }
                    // Fall back to an in-app message when no foreground notification was shown
                    if (!pushDelivered) host.setTitle(host.formatString(ResourceIds.generationCompletedCount, value.tracks.size))
                    // When the host is saving, the Works tab is bound as well.
                    if (host.isSaving()) host.bindModel(ProfileTab.Works)
                    return@collect
                }
                // Failure clears tracking and shows a generic message; the error text comes only
                // from the error branch above.
                if (value != null && value.status == GenerationJobStatus.Failed && relevant) {
                    lastPrompt = null
                    generation.currentTitle = null
                    generation.lastSyncedAt = 0L
                    host.setTitle(host.formatString(ResourceIds.generationFailed))
                    return@collect
                }
                // Cancellation clears tracking without any message.
                if (value != null && value.status == GenerationJobStatus.Cancelled && relevant) {
                    lastPrompt = null
                    generation.currentTitle = null
                    generation.lastSyncedAt = 0L
                }
            }
        }
    }

    /**
     * Blank titles become a numbered placeholder using index + 1, audioUrl falls back to
     * streamUrl, and seconds become milliseconds, so 95 seconds gives 95000.
     */
    private fun toTrack(index: Int, track: CreateTrack): SongResult {
        return SongResult(
            songId = track.id,
            title = track.title?.takeIf(String::isNotBlank) ?: host.formatString(ResourceIds.untitledTrackNumbered, index + 1),
            subtitle = track.tags?.takeIf(String::isNotBlank) ?: host.formatString(ResourceIds.defaultTrackSubtitle),
            audioUrl = track.audioUrl ?: track.streamUrl,
            coverUrl = track.coverUrl,
            durationMs = track.durationSeconds?.times(1_000)?.toLong(),
            instrumental = track.instrumental,
            trigger = track.trigger,
            timedLyrics = track.timedLyrics,
        )
    }

    /**
     * Maps the error key to a string resource and spreads its arguments into the format call.
     */
    private fun reportError(error: DisplayError) {
        host.setTitle(host.formatString(error.key.toStringResId(), *error.args.toTypedArray()))
    }
}
