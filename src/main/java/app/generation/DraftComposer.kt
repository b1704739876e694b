/*
 * Keeps a composer's draft (prompt, lyrics, vocal mode and play template) in the shared
 * GenerationStore and records changes as CreateDraftSnapshot entries in the history held by
 * state.throttle. The history results it gets back set the undo/redo flags through applySnapshot,
 * or are written back to the store through restoreSnapshot. Coroutine jobs are cancelled before a
 * competing write so a stale job cannot overwrite newer input: draftTask runs the 3-second
 * autosave, backupTask animates a revealed prompt, and pendingJob waits for a suggestion.
 * Lifecycle entry points set isReturnsToEntry and isEnabled and drive the host view. The draft
 * fields are wiped only by prepareFreshCreateDraft, which runs after page exit or when a template
 * session starts.
 */
package app.generation

import app.AppServices
import app.analytics2.AnalyticsEvents
import app.analytics2.PageContextHolder
import app.analytics2.TelemetryHub
import app.deeplink.HHCreateOpenRequest
import app.devicephone.SessionState
import app.log.AppLogger
import app.resources.ResourceIds
import feed.PromptCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import music.create.CreateDraftHistoryState
import music.create.CreateDraftSnapshot
import music.create.CreatePlayTemplateBinding
import music.create.DraftMode

/**
 * The validator parameter is accepted but not stored. currentUserId defaults to null, so
 * resolveEntryVisible then falls back to the signed-in session. logEntry defaults to debug logging
 * under the HHCreate tag.
 */
class DraftComposer(
    private val scope: CoroutineScope,
    val state: GenerationStore,
    private val suggestions: AccountRefreshCoordinator,
    val host: ScreenView,
    validator: ActionValidator? = null,
    private val currentUserId: () -> String? = { null },
    private val logEntry: (String) -> Unit = { message ->
        AppLogger.d("HHCreate", message)
    }
) {
    // Tracks typing, paste, focus and pause signals for the prompt, and its text is kept in step
    // with state.prompt through setTextSilently.
    val pendingRequests = PasteTracker()
    // Holds only the suggestion fetch started by onRollDice, which uses it to refuse a second roll
    // while it is active. releaseDraftAfterPageExit cancels it.
    private var pendingJob: Job? = null

    // Reveals the text segment by segment at frame pace, then briefly marks it as extending.
    private fun revealText(text: String) {
        // Suppresses the tracker and cancels any earlier reveal first, so two reveals never write
        // state.prompt at the same time.
        pendingRequests.suppress()
        state.backupTask?.cancel()
        val segments = splitCodePoints(text)
        state.setExtending(false)
        // Empty text finishes at once, with no job, generating turned off and the tracker cleared.
        if (segments.isEmpty()) {
            state.prompt = ""
            state.isGenerating = false
            state.backupTask = null
            pendingRequests.setTextSilently("")
            return
        }
        var visibleCount = 1
        var fractionalIndex = 0.0
        state.prompt = segments.first()
        state.isGenerating = true
        // The first segment is shown at once. The job then wakes about every 16 ms and passes the
        // real elapsed milliseconds to advanceOffset, which returns the new visible count and the
        // carried fraction. A 16.7 ms frame gives a delta of 16.7, even when delay overruns.
        state.backupTask = scope.launch {
            var previousFrameAt = System.nanoTime()
            try {
                while (visibleCount < segments.size && isActive) {
                    delay(16L)
                    val frameAt = System.nanoTime()
                    val advanced = advanceOffset(
                        index = visibleCount,
                        limit = segments.size,
                        offset = fractionalIndex,
                        delta = (frameAt - previousFrameAt) / 1_000_000.0
                    )
                    fractionalIndex = advanced.second
                    val nextCount = advanced.first
                    // The joined prompt is rebuilt only when the count changes, so frames that
                    // advance only the fraction write nothing.
                    if (nextCount != visibleCount) {
                        visibleCount = nextCount
                        state.prompt = segments.take(visibleCount).joinToString(separator = "")
                    }
                    previousFrameAt = frameAt
                }
                // After cancellation the extending phase is skipped. The finally block below still
                // copies whatever prompt is current into the tracker.
                if (!isActive) return@launch
                state.isGenerating = false
                // The extending flag stays on for 320 ms after the last segment. It and the task
                // reference are cleared only if the job was not cancelled during that wait.
                state.setExtending(true)
                delay(320L)
                if (isActive) {
                    state.setExtending(false)
                    state.backupTask = null
                }
            } finally {
                pendingRequests.setTextSilently(state.prompt)
            }
        }
    }

    fun resolveEntryVisible(): Boolean {
        // A blank or whitespace-only id counts as absent. The id from currentUserId wins, and the
        // session id is used only when the session state is Granted. Otherwise the id passed on is
        // null.
        val userId = currentUserId()?.trim()?.ifEmpty { null }
            ?: (AppServices.instance.authRepository.sessionState.value as? SessionState.Granted)
                ?.session
                ?.userId
                ?.trim()
                ?.ifEmpty { null }
        val sessionGate = AppServices.instance.creationHomeSession
        // The answer is read before consumeEntry, so the caller gets the value from before this
        // visit was consumed.
        val visible = sessionGate.shouldShowEntry(userId)
        sessionGate.consumeEntry(userId)
        return visible
    }

    private fun applySnapshot(snapshot: CreateDraftHistoryState) {
        state.isUndoAvailable = snapshot.canUndo
        state.isRedoAvailable = snapshot.canRedo
    }

    private fun applySuggestion(card: PromptCard) {
        // Any pending autosave is dropped so it cannot push the old text on top of the suggestion.
        state.draftTask?.cancel()
        state.draftTask = null
        // The history is reset to the current draft, captured before lyrics and template are
        // cleared. resolveMode here can still report CUSTOM, so the prior draft stays the base
        // entry behind the suggestion.
        state.throttle.reset(
            buildDraft(
                prompt = state.prompt,
                lyrics = state.lyrics,
                vocalMode = resolveMode(),
                playTemplate = state.currentTask
            )
        )
        state.lyrics = ""
        state.activeTask = null
        host.scrollToTop()
        // The suggestion entry has empty lyrics and no template. Because lyrics were just cleared,
        // its mode is INSTRUMENTAL or AUTO, never CUSTOM.
        applySnapshot(
            state.throttle.push(
                buildDraft(
                    prompt = card.prompt,
                    lyrics = "",
                    vocalMode = resolveMode(),
                    playTemplate = null
                )
            )
        )
        revealText(card.prompt)
        // Asks for a refill in the current mode when the pool is not fresh, so a later roll can be
        // served without waiting.
        if (!suggestions.isFresh(state.isInstrumental)) {
            suggestions.requestFreshness(state.isInstrumental)
        }
    }

    private fun restoreSnapshot(snapshot: CreateDraftHistoryState) {
        // Goes through setDraftValue, so a running reveal is cancelled before the restored prompt
        // is written.
        setDraftValue(snapshot.value.prompt)
        state.lyrics = snapshot.value.lyrics
        updateInstrumental(snapshot.value.vocalMode)
        state.activeTask = snapshot.value.playTemplate
        applySnapshot(snapshot)
    }

    private fun updateInstrumental(mode: DraftMode) {
        state.isInstrumental = mode == DraftMode.INSTRUMENTAL
    }

    // auto_save is tracked only when the history's current value differs after the push, compared
    // against the value read before it.
    private fun autoSaveDraft(snapshot: CreateDraftSnapshot) {
        val before = state.throttle.getState().value
        val next = state.throttle.push(snapshot)
        applySnapshot(next)
        if (next.value != before) {
            trackEvent("auto_save")
        }
    }

    private fun resolveMode(): DraftMode {
        // Instrumental takes priority over lyrics. Otherwise non-blank lyrics mean CUSTOM, and
        // lyrics of only spaces count as AUTO.
        if (state.isInstrumental) {
            return DraftMode.INSTRUMENTAL
        }
        return if (state.lyrics.isNotBlank()) DraftMode.CUSTOM else DraftMode.AUTO
    }

    private fun buildDraft(
        prompt: String,
        lyrics: String,
        vocalMode: DraftMode,
        playTemplate: CreatePlayTemplateBinding?
    ): CreateDraftSnapshot {
        return CreateDraftSnapshot(
            prompt = prompt,
            lyrics = lyrics,
            vocalMode = vocalMode,
            playTemplate = playTemplate
        )
    }

    private fun trackEvent(action: String) {
        // hasCover and hasLyric are read from the store at call time, so they describe the draft
        // as it stands after the caller's own changes.
        TelemetryHub.instance.track(
            AnalyticsEvents.draftAction(
                action = action,
                hasCover = state.prompt.isNotBlank(),
                hasLyric = state.lyrics.isNotBlank()
            )
        )
    }

    private fun openDirectComposer() {
        logEntry(
            "lifecycle=openDirectComposer resetDraft=false reason=page_exit_owns_release ${state.describe()}"
        )
        // Opens the composer without touching the draft, and clears isReturnsToEntry so
        // discardComposer takes the closeCreate path.
        state.isReturnsToEntry = false
        state.isEnabled = false
        host.hide()
        host.setBusy(false)
        host.scrollToTop()
    }

    private fun prepareFreshCreateDraft() {
        logEntry("lifecycle=prepareFreshCreateDraft.before ${state.describe()}")
        // Clears the page context, source and visibility fields, then resets mode, lyrics and
        // style. setDraftText("") runs last so the history's current entry is replaced with the
        // empty draft in AUTO mode.
        state.references.clear()
        state.audioSource = null
        state.title = null
        state.tab = "tab"
        state.sourceMode = "ORIGINAL"
        state.song = null
        state.description = null
        state.visibility = ContentVisibility.PublicContent
        state.template = null
        state.activeTask = null
        resetDraftFields()
        setDraftText("")
        logEntry("lifecycle=prepareFreshCreateDraft.after ${state.describe()}")
    }

    fun restoreDraft() {
        state.draftTask?.cancel()
        state.draftTask = null
        // The flag is captured before the history call, because restoreSnapshot overwrites it.
        val shouldTrack = state.isRedoAvailable
        restoreSnapshot(state.throttle.undo())
        if (shouldTrack) {
            trackEvent("restore")
        }
    }

    fun releaseDraftAfterPageExit() {
        // Cancels any suggestion fetch still waiting, so it cannot apply a card to the freshly
        // reset draft.
        pendingJob?.cancel()
        pendingJob = null
        logEntry("lifecycle=releaseDraftAfterPageExit ${state.describe()}")
        prepareFreshCreateDraft()
    }

    fun setDraftText(value: String) {
        state.draftTask?.cancel()
        state.draftTask = null
        setDraftValue(value)
        // Uses replaceCurrent rather than push, so setting the text this way does not go through
        // push.
        applySnapshot(
            state.throttle.replaceCurrent(
                buildDraft(
                    prompt = value,
                    lyrics = state.lyrics,
                    vocalMode = resolveMode(),
                    playTemplate = state.currentTask
                )
            )
        )
    }

    fun resetDraftFields() {
        state.isInstrumental = false
        state.lyrics = ""
        // The default style is taken from a resource through the host, so it follows the host's
        // formatting.
        state.setStyle(host.formatString(ResourceIds.defaultStyle))
        state.batchSize = 2
        state.setHasOverlay(false)
        state.isEditing = false
        state.secondaryTask?.cancel()
    }

    fun selectTab(index: Int) {
        // Clamps to 1..4 before checking the host, so 0 becomes 1 and 7 becomes 4. A value the
        // host does not flag leaves batchSize unchanged.
        val target = index.coerceIn(1, 4)
        if (!host.hasFlag(target)) {
            return
        }
        state.batchSize = target
        host.scrollToTop()
    }

    fun setInstrumentalMode(enabled: Boolean) {
        // Returns early when the mode is unchanged, so a repeated toggle adds no history entry.
        if (state.isInstrumental == enabled) {
            return
        }
        state.draftTask?.cancel()
        state.draftTask = null
        state.isInstrumental = enabled
        applySnapshot(
            state.throttle.push(
                buildDraft(
                    prompt = state.prompt,
                    lyrics = state.lyrics,
                    vocalMode = resolveMode(),
                    playTemplate = state.currentTask
                )
            )
        )
        host.scrollToTop()
    }

    fun startBlankComposer() {
        // Builds a context with no song or template and leaves the draft as it is, unlike
        // startTemplateComposer.
        state.audioSource = PageContextHolder.buildCreateContext(songId = null, templateId = null)
        state.title = null
        state.tab = "tab"
        logEntry(
            "lifecycle=start_blank_composer resetDraft=false reason=page_exit_owns_release ${state.describe()}"
        )
        state.isReturnsToEntry = true
        state.isEnabled = false
        host.hide()
        host.scrollToTop()
    }

    fun startTemplateComposer(prompt: String, instrumental: Boolean, entrySource: String?) {
        logEntry(
            "lifecycle=start_template_composer resetDraft=true reason=template_session_init " +
                "instrumental=$instrumental ${state.describe()}"
        )
        // The draft is reset first so no earlier prompt, lyrics or references leak into the
        // template session.
        prepareFreshCreateDraft()
        state.audioSource = PageContextHolder.buildCreateContext(
            songId = null,
            templateId = entrySource
        )
        state.title = null
        state.tab = "template"
        // A blank or whitespace-only entrySource becomes null for both description and template,
        // and the same trimmed value is stored for both.
        state.description = entrySource?.trim()?.takeIf { it.isNotEmpty() }
        state.isReturnsToEntry = true
        state.isEnabled = false
        state.template = entrySource?.trim()?.takeIf { it.isNotEmpty() }
        // Set before setDraftText so the snapshot it writes records INSTRUMENTAL when requested.
        // The prompt is capped at 5000 characters.
        state.isInstrumental = instrumental
        setDraftText(prompt.take(5000))
        host.hide()
        host.scrollToTop()
    }

    fun restoreLastDraft() {
        state.draftTask?.cancel()
        state.draftTask = null
        // Captured before the history call for the same reason as in restoreDraft.
        val shouldTrack = state.isUndoAvailable
        restoreSnapshot(state.throttle.redo())
        if (shouldTrack) {
            trackEvent("restore")
        }
    }

    fun onPromptChanged(value: String, isPaste: Boolean) {
        // While a reveal is running, the history result is applied to the undo/redo flags before
        // the typed value replaces the prompt.
        if (state.isGenerating) {
            applySnapshot(state.throttle.redo())
        }
        setDraftValue(value)
        pendingRequests.onTextChanged(value, isPaste)
        state.draftTask?.cancel()
        val pendingText = state.prompt
        // Debounces autosave. Each change cancels the previous wait, so edits at 0 s and 2 s
        // produce one save at 5 s with the later text. If the prompt changed meanwhile, nothing is
        // saved, but the task reference is still cleared.
        state.draftTask = scope.launch {
            delay(3000L)
            if (state.prompt == pendingText) {
                pendingRequests.onPause()
                autoSaveDraft(
                    buildDraft(
                        prompt = pendingText,
                        lyrics = state.lyrics,
                        vocalMode = resolveMode(),
                        playTemplate = state.currentTask
                    )
                )
            }
            state.draftTask = null
        }
    }

    fun setDraftValue(value: String) {
        // Any direct write ends a running reveal and its generating and extending flags, so user
        // input always overrides animated text.
        state.backupTask?.cancel()
        state.backupTask = null
        state.isGenerating = false
        state.setExtending(false)
        state.prompt = value
    }

    fun clearDraftIfPresent() {
        // Returns early when no template is bound, so clearing twice adds no second history entry.
        if (state.currentTask == null) {
            return
        }
        state.draftTask?.cancel()
        state.draftTask = null
        state.activeTask = null
        // playTemplate is passed as null explicitly, because the history entry must not carry the
        // binding that was just removed.
        val pushed = state.throttle.push(
            buildDraft(
                prompt = state.prompt,
                lyrics = state.lyrics,
                vocalMode = resolveMode(),
                playTemplate = null
            )
        )
        applySnapshot(pushed)
    }

    fun setLyrics(lyrics: String) {
        // The draft's mode is worked out from the store's lyrics, not the new ones. Lyrics are not
        // written to the store here: only the history entry carries them.
        state.draftTask?.cancel()
        state.draftTask = null
        applySnapshot(
            state.throttle.push(
                buildDraft(
                    prompt = state.prompt,
                    lyrics = lyrics,
                    vocalMode = resolveMode(),
                    playTemplate = state.currentTask
                )
            )
        )
    }

    fun discardComposer() {
        trackEvent("discard")
        // Neither path resets the draft, which stays visible during the exit animation. The reset
        // waits for onComposerClosed.
        if (!state.isReturnsToEntry) {
            logEntry(
                "lifecycle=dismiss_composer action=closeCreate resetDraft=deferred_until_page_dispose " +
                    "reason=keep_exit_animation ${state.describe()}"
            )
            host.reset()
            return
        }
        logEntry(
            "lifecycle=dismiss_composer action=return_to_entry resetDraft=deferred_until_page_dispose " +
                "reason=keep_exit_animation ${state.describe()}"
        )
        // Returning to the entry re-enables it and clears the flag, so a second discard takes the
        // closeCreate path.
        state.isReturnsToEntry = false
        state.isEnabled = true
        host.dismiss()
    }

    fun onNewCreate() {
        // Consumes the entry once per call through resolveEntryVisible, so the entry home may
        // appear only on the first new create for a user.
        val showEntryHome = resolveEntryVisible()
        logEntry(
            "lifecycle=newCreate resetDraft=false showEntry=$showEntryHome " +
                "reason=page_exit_owns_release ${state.describe()}"
        )
        if (showEntryHome) {
            state.isReturnsToEntry = false
            state.isEnabled = true
            host.setBusy(true)
            host.scrollToTop()
            return
        }
        openDirectComposer()
    }

    fun onComposerClosed(stillInComposer: Boolean) {
        // The draft is released only once the page has really left the composer.
        if (stillInComposer) {
            logEntry("lifecycle=releaseDraftAfterPageExit skipped still_in_composer ${state.describe()}")
            return
        }
        releaseDraftAfterPageExit()
    }

    fun setRequestsPaused(paused: Boolean) {
        if (paused) {
            pendingRequests.markFocused()
        } else {
            pendingRequests.onBlur()
        }
    }

    fun startFromEntry(request: HHCreateOpenRequest) {
        state.audioSource = PageContextHolder.buildCreateContext(
            songId = request.sourceSongId,
            templateId = request.templateId
        )
        // The log call is wrapped in runCatching, so a logging failure cannot abort opening from
        // the entry.
        runCatching { AppLogger.d("HHCreate", "entry=h5_composer") }
        state.references.clear()
        state.sourceMode = request.generationSource
        state.song = request.sourceSongId
        state.title = request.creationEntry
        state.tab = null
        state.description = request.templateId
        state.visibility = ContentVisibility.PublicContent
        state.template = request.templateId
        // Fields are reset before setDraftText, so the stored snapshot has empty lyrics,
        // non-instrumental mode and therefore AUTO.
        resetDraftFields()
        setDraftText(request.prompt)
        openDirectComposer()
        // A missing creationEntry is sent as an empty string, while templateId and sourceSongId
        // pass through as they are, null included.
        val entrySource = request.creationEntry ?: ""
        TelemetryHub.instance.track(
            AnalyticsEvents.creationEntry(
                entry = entrySource,
                contentId = request.templateId,
                songId = request.sourceSongId
            )
        )
    }

    fun onRollDice() {
        // A roll is refused while a reveal is running, while a fetch is in flight, or while the
        // host is disabled. No telemetry is sent in those cases.
        if (state.isGeneratingOrExtending) {
            return
        }
        if (pendingJob?.isActive == true) {
            return
        }
        if (!host.isEnabled) {
            return
        }
        TelemetryHub.instance.track(
            AnalyticsEvents.createAction("click_dice")
        )
        // The mode is captured at tap time, so a card fetched after a later toggle still matches
        // the mode the user rolled in.
        val instrumental = state.isInstrumental
        val nextDraft = suggestions.getDraft(instrumental)
        if (nextDraft != null) {
            applySuggestion(nextDraft)
            return
        }
        // A cached card is applied at once. Otherwise the job waits for ensureFresh, and it shows
        // the no-suggestion message when the refresh fails or the pool is still empty.
        pendingJob = scope.launch {
            val ready = suggestions.ensureFresh(instrumental)
            val card = if (ready) suggestions.getDraft(instrumental) else null
            if (card == null) {
                host.showMessage(host.formatString(ResourceIds.noSuggestionAvailable))
            } else {
                applySuggestion(card)
            }
        }
    }
}
