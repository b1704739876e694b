package app.generation

import app.analytics2.AnalyticsEvents
import app.analytics2.TelemetryHub

/**
 * Reports commits of the creation input text to telemetry: `paste`, `clear`, `blur`,
 * `pause_3s` and `submit`.
 */
class PasteTracker {
    /**
     * While true, every report except submit is skipped and paste markers are discarded.
     */
    private var suppressed = false
    private var focused = false
    private var pastePending = false
    private var lastText = ""

    private fun track(action: String, text: String) {
        TelemetryHub.track(
            AnalyticsEvents.creationInputCommit(
                editType = action,
                inputLength = text.length,
                hasImage = text.isBlank(),
            ),
        )
    }

    /** Drops a pending paste marker. */
    fun clearPastePending() {
        pastePending = false
    }

    /** Reports a `blur` if the field was focused and reporting is not suppressed. */
    fun onBlur() {
        // A blur is reported once per focus. focused is cleared here, so a second blur without
        // markFocused reports nothing.
        if (suppressed) return
        if (!focused) return
        focused = false
        track("blur", lastText)
    }

    fun markFocused() {
        focused = true
    }

    /** Marks a paste; the next non-programmatic edit is reported as a `paste`. */
    fun markPastePending() {
        if (suppressed) return
        pastePending = true
    }

    /** Reports a `pause_3s` commit of the current text. */
    fun onPause() {
        if (suppressed) return
        track("pause_3s", lastText)
    }

    /**
     * Reports even while suppressed.
     */
    fun onSubmit() {
        track("submit", lastText)
    }

    /**
     * Classifies a text edit. With a pending paste, a non-programmatic edit is reported as a `paste`.
     * Without a pending paste, only a non-programmatic emptying edit is reported (`clear`).
     */
    fun onTextChanged(next: String, programmatic: Boolean) {
        // lastText is updated even when suppressed, so later blur, pause and submit reports carry
        // the latest text.
        val previous = lastText
        lastText = next
        if (suppressed) {
            pastePending = false
            return
        }
        // A pending paste consumes the next edit even when it is programmatic. That edit is then
        // neither reported nor checked as a clear.
        if (pastePending) {
            pastePending = false
            if (!programmatic) track("paste", next)
            return
        }
        // Only a change from non-empty to empty counts. Emptying an already empty field reports
        // nothing.
        if (!programmatic && previous.isNotEmpty() && next.isEmpty()) {
            track("clear", next)
        }
    }

    /**
     * Re-baselines the comparison text and drops the paste marker and the focus state.
     */
    fun resetText(text: String) {
        // Does not lift suppression; only setTextSilently does.
        lastText = text
        pastePending = false
        focused = false
    }

    /**
     * Re-baselines the comparison text, drops the paste marker and lifts the suppression.
     */
    fun setTextSilently(text: String) {
        lastText = text
        pastePending = false
        suppressed = false
    }

    /** Suppresses reporting until the text is set again with [setTextSilently]. */
    fun suppress() {
        suppressed = true
        pastePending = false
    }
}
