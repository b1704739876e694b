package app.comments

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.AppServices
import community.ReportTarget
import community.SelectionStore

/**
 * Hosts the comment panel for one target at a time. Opening is gated on login through
 * [requireAuthenticated].
 */
internal class PanelController(
    private val requireAuthenticated: () -> Boolean,
) {
    var panel by mutableStateOf<SelectionStore?>(null)
        private set

    // run once when the panel is dismissed
    private var onTeardown: (() -> Unit)? = null

    // run once after a submit
    private var onSubmitted: (() -> Unit)? = null

    fun dismiss() {
        panel?.close()
        panel = null
        // consume the callback before running it
        val teardown = onTeardown
        // Clear the field before invoking, so a teardown that calls dismiss() again does not run
        // itself twice.
        onTeardown = null
        // Dropping onSubmitted means a later submit() does nothing after dismissal.
        onSubmitted = null
        teardown?.invoke()
    }

    val isHomeMoreOpen: Boolean
        get() = PanelSheetChecks.isHomeMoreSheet(panel)

    /**
     * Opens the panel for [target], closing any panel already open.
     * @param teardownPanel run once when this panel is dismissed, or at once when not logged in.
     * @param onSubmitted run once after a submit.
     */
    fun open(
        target: ReportTarget,
        teardownPanel: () -> Unit = {},
        onSubmitted: () -> Unit = {},
    ) {
        // When signed out, the open panel and its callbacks stay as they are.
        if (!requireAuthenticated()) {
            // signed out: mount nothing and release the caller's hosts right away
            teardownPanel()
            return
        }
        // Dismiss the replaced panel so its teardown runs before the new one is stored.
        dismiss()
        onTeardown = teardownPanel
        this.onSubmitted = onSubmitted
        panel =
                SelectionStore(
                        target = target,
                        submitter = AppServices.listenHistory,
                        validator = AppServices.localUserBlocking,
                )
    }

    /**
     * This fires at most once per open(); repeat submits are no-ops until the next open().
     */
    fun submit() {
        val callback = onSubmitted
        onSubmitted = null
        callback?.invoke()
    }
}
