/*
 * Drives a lyrics editing sheet, keeping the text and its undo/redo history in state.settings
 * through LyricsHistoryReducer and committing saved text to GenerationStore and the draft. An AI
 * request runs as create.secondaryTask, and its result is then revealed line by line in
 * state.selectedItem; isBusy blocks undo, redo and generation while either runs. An idle timer in
 * state.pendingRequest trims history three seconds after the last edit, and most actions cancel it
 * first. UiState flags isExpanded, isLoading and isEnabled back the unsaved, quit and delete
 * dialogs, and each action reports through TelemetryHub.
 */
package app.generation

import app.AppServices
import app.analytics2.AnalyticsEvents
import app.analytics2.TelemetryHub
import app.resources.ResourceIds
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import music.create.LyricsHistoryReducer

internal class LyricsEditor(
    private val scope: CoroutineScope,
    private val state: UiState,
    private val create: GenerationStore,
    private val loadGenerationPrice: () -> Unit,
    private val localized: (Int, Int?) -> String,
    private val toast: (String) -> Unit,
    private val commitDraftLyrics: (String?) -> Unit,
    private val requireAuthenticated: () -> Boolean,
) {
    /**
     * Gets every typed change, idle pause, submit and focus change; resetText is used when the
     * text is replaced wholesale, as after undo, redo or a new draft.
     */
    private val history = PasteTracker()

    /** The paste tracker, for the editor field to report pastes and blocked edits. */
    fun getHistory(): PasteTracker = history

    private fun trackEvent(action: String, elapsedMs: Long, count: Int, detail: String?) {
        TelemetryHub.instance.track(
            AnalyticsEvents.lyricAiResult(action, elapsedMs, count, detail),
        )
    }

    /**
     * Records the whole result in history first, then retypes it into state.title. count rises
     * once before, once per line and once at the end, so three lines take about 450 ms and add 5.
     * isVisible stays true meanwhile, which keeps isBusy true.
     */
    private fun streamLyrics(content: String) {
        state.settings = LyricsHistoryReducer.recordGeneration(state.settings, content)
        state.count += 1
        state.isVisible = true
        state.title = ""
        val toTypeLines = content.split("\n")
        // Stops an earlier reveal so two loops never write state.title at once.
        state.selectedItem?.cancel()
        // Reveal the generated lyrics one line at a time
        state.selectedItem =
            scope.launch {
                toTypeLines.forEachIndexed { lineIndex, line ->
                    state.title =
                        line.let {
                            // The first line replaces the cleared title and later lines append
                            // after a newline, so the finished title equals the lines joined back
                            // with newlines.
                            if (lineIndex != 0) {
                                state.title + "\n" + it
                            } else {
                                it
                            }
                        }
                    state.count += 1
                    delay(150L)
                }
                state.isVisible = false
                state.count += 1
            }
    }

    /**
     * Debounce: each call cancels the previous timer, so the trim runs only after 3 s with no new
     * edit. It is skipped when the last change reported fieldModified, and auto_save is logged
     * only if the trim turns a non-null openIndex into null.
     */
    private fun scheduleAutoSave() {
        state.pendingRequest?.cancel()
        // Trim the history once editing has been idle for a while
        state.pendingRequest =
            scope.launch {
                delay(3000L)
                if (!state.isRefreshed) {
                    val updated = LyricsHistoryReducer.trim(state.settings)
                    val wasOpen = state.settings.openIndex != null
                    state.settings = updated
                    if (wasOpen && updated.openIndex == null) logSaveEvent("auto_save", state.settings.hasText)
                    history.onPause()
                }
            }
    }

    /**
     * Stops the AI request and the reveal and clears both busy flags. The idle timer is left
     * alone, so callers cancel state.pendingRequest themselves.
     */
    private fun clearPending() {
        create.secondaryTask?.cancel()
        create.secondaryTask = null
        create.isEditing = false
        state.selectedItem?.cancel()
        state.selectedItem = null
        state.isVisible = false
    }

    /**
     * Commits the editor text as the store's lyrics, marks the song as not instrumental, refreshes
     * the price and closes the sheet. Cancelling the timer keeps a trim from running after the
     * save.
     */
    private fun saveLyrics() {
        TelemetryHub.instance.track(AnalyticsEvents.createAction("save_lyrics"))
        logSaveEvent("save", state.settings.hasText)
        history.onSubmit()
        state.pendingRequest?.cancel()
        create.isInstrumental = false
        create.lyrics = state.settings.text
        commitDraftLyrics(state.settings.text)
        loadGenerationPrice()
        state.isSheetVisible = false
    }

    private fun logSaveEvent(action: String, hasContent: Boolean) {
        TelemetryHub.instance.track(
            AnalyticsEvents.draftAction(
                action = action,
                hasCover = create.prompt.isNotBlank(),
                hasLyric = hasContent,
            ),
        )
    }

    fun showUnsavedDialog() {
        state.isExpanded = true
    }

    /**
     * With unsaved edits, it only raises the quit dialog and leaves the sheet open; discardAndQuit
     * then closes it from there.
     */
    fun onQuit() {
        if (state.settings.hasEdits) {
            state.isLoading = true
            return
        }

        TelemetryHub.instance.track(AnalyticsEvents.createAction("quit_lyrics"))
        logSaveEvent("discard", state.settings.hasText)
        state.isSheetVisible = false
    }

    /**
     * Ignored while a request or reveal is running; the tracker is reset because the restored text
     * was not typed.
     */
    fun undo() {
        if (isBusy()) return
        state.pendingRequest?.cancel()
        state.settings = LyricsHistoryReducer.undo(state.settings)
        state.count += 1
        history.resetText(state.settings.text)
        logSaveEvent("restore", state.settings.hasText)
    }

    fun redo() {
        if (isBusy()) return
        state.pendingRequest?.cancel()
        state.settings = LyricsHistoryReducer.redo(state.settings)
        state.count += 1
        history.resetText(state.settings.text)
        logSaveEvent("restore", state.settings.hasText)
        // If redo lands exactly on openIndex, for example both 2, the idle timer restarts so that
        // entry can be trimmed again.
        state.settings.openIndex
            ?.takeIf { state.settings.historyIndex == it }
            ?.let { scheduleAutoSave() }
    }

    fun hideSaveDialog() {
        state.isExpanded = false
    }

    fun hideQuitDialog() {
        state.isLoading = false
    }

    fun hideDeleteDialog() {
        state.isEnabled = false
    }

    /**
     * Closes the sheet and every dialog and stops all jobs without committing the editor text.
     */
    fun resetAll() {
        state.isSheetVisible = false
        state.isLoading = false
        state.isExpanded = false
        state.isEnabled = false
        clearPending()
        state.pendingRequest?.cancel()
    }

    /**
     * Clears only the committed lyrics in the store and the draft; the editor's own text and
     * history stay as they were.
     */
    fun clearLyrics() {
        state.isExpanded = false
        logSaveEvent("delete", create.lyrics.isNotBlank())
        create.lyrics = ""
        commitDraftLyrics("")
        loadGenerationPrice()
    }

    fun discardAndQuit() {
        TelemetryHub.instance.track(AnalyticsEvents.createAction("quit_lyrics"))
        logSaveEvent("discard", state.settings.hasText)
        state.isLoading = false
        clearPending()
        state.pendingRequest?.cancel()
        state.isSheetVisible = false
    }

    /**
     * Reached from the dialog that onGenerateClick raises when the store already has lyrics: it
     * logs a delete of the old lyrics, then saveLyrics overwrites them, so both delete and save
     * are logged.
     */
    fun confirmDelete() {
        state.isEnabled = false
        logSaveEvent("delete", create.lyrics.isNotBlank())
        saveLyrics()
    }

    fun onTextChanged(
        text: String,
        fieldModified: Boolean,
    ) {
        // A true fieldModified makes the pending idle trim skip its work.
        state.isRefreshed = fieldModified
        state.settings = LyricsHistoryReducer.edit(state.settings, text)
        history.onTextChanged(text, fieldModified)
        scheduleAutoSave()
    }

    /**
     * Returns true only when the text was saved straight away. Empty text, a busy editor or text
     * over the limit (the toast gets 5000 as its number) return false, and so do existing store
     * lyrics, which raise the delete dialog instead.
     */
    fun onGenerateClick(): Boolean {
        if (!state.settings.hasText || isBusy()) return false
        if (state.settings.isOverLimit) {
            toast(localized(ResourceIds.lyricsTooLong, 5_000))
            return false
        }

        if (create.lyrics.isNotBlank()) {
            state.isEnabled = true
            return false
        }

        saveLyrics()
        return true
    }

    fun generateAiLyrics() {
        if (!state.settings.hasText || isBusy() || !requireAuthenticated()) return
        if (state.settings.isOverLimit) {
            toast(localized(ResourceIds.lyricsTooLong, 5_000))
            return
        }
        val promptText = state.settings.text
        TelemetryHub.instance.track(AnalyticsEvents.createAction("create_ai_lyrics"))
        TelemetryHub.instance.track(
            AnalyticsEvents.lyricAiRequest(promptText.length),
        )

        state.pendingRequest?.cancel()
        // The history is finalized before the request, and the prompt is captured first so later
        // edits don't change what was sent.
        state.settings = LyricsHistoryReducer.finalize(state.settings)
        create.secondaryTask?.cancel()
        create.isEditing = true
        val startedAt = System.currentTimeMillis()
        create.secondaryTask =
            scope.launch {
                try {
                    val outcome =
                        AppServices.instance.lyricsClient.fetchLyrics(
                            prompt = promptText,
                        )
                    // Cleared as soon as the fetch returns, so that during the reveal isVisible
                    // alone keeps the editor busy.
                    create.isEditing = false

                    val generatedLyrics = outcome.result
                    val elapsedMs = System.currentTimeMillis() - startedAt

                    // A null result or an empty lyrics string counts as a failure; a blank error
                    // code is logged as "unknown", and a blank message falls back to the localized
                    // text.
                    if (generatedLyrics != null && generatedLyrics.lyrics.isNotEmpty()) {
                        trackEvent(
                            action = "success",
                            elapsedMs = elapsedMs,
                            count = generatedLyrics.lyrics.length,
                            detail = null,
                        )
                        streamLyrics(generatedLyrics.lyrics)
                    } else {
                        val errCode = outcome.errorCode?.takeIf { it.isNotBlank() } ?: "unknown"
                        trackEvent(
                            action = "failed",
                            elapsedMs = elapsedMs,
                            count = 0,
                            detail = errCode,
                        )
                        val message =
                            outcome.errorMessage
                                ?.takeIf { it.isNotBlank() }
                                ?: localized(ResourceIds.lyricsGenerationFailed, null)
                        toast(message)
                    }
                } catch (error: CancellationException) {
                    trackEvent(
                        action = "cancelled",
                        elapsedMs = System.currentTimeMillis() - startedAt,
                        count = 0,
                        detail = "cancelled",
                    )
                    throw error
                }
            }
    }

    /**
     * Inserts the suggestion at the given position through the reducer and returns the cursor
     * index the field should move to; isRefreshed is cleared, so the idle trim will run.
     */
    fun selectSuggestion(
        suggestion: Int,
        marker: String,
    ): Int {
        state.isRefreshed = false
        val result =
            LyricsHistoryReducer.applySuggestion(
                state = state.settings,
                position = suggestion,
                marker = marker,
            )
        state.settings = result.state
        state.count += 1
        history.onTextChanged(state.settings.text, false)
        scheduleAutoSave()
        return result.cursor
    }

    fun isBusy(): Boolean = create.isEditing || state.isVisible

    fun setSaveIndicator(focused: Boolean) = if (focused) history.markFocused() else history.onBlur()

    /**
     * Logs "edit" when the seed text is non-blank and "create" otherwise, then starts a fresh
     * history from the seed (null gives empty text), hides the quit and delete dialogs and opens
     * the sheet.
     */
    fun beginDraft(seedText: String? = null) {
        logSaveEvent(if (seedText.isNullOrBlank()) "create" else "edit", !seedText.isNullOrBlank())
        TelemetryHub.instance.track(AnalyticsEvents.createAction("create_lyrics"))
        state.pendingRequest?.cancel()
        state.settings = LyricsHistoryReducer.createState(seedText.orEmpty())
        history.resetText(state.settings.text)
        state.isLoading = false
        state.isEnabled = false
        state.isSheetVisible = true
        loadGenerationPrice()
    }
}
