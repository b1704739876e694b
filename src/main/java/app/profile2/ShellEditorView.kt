package app.profile2

import app.download.ProfileTab
import app.generation.EditorView
import app.navigation.AccessLevel
import app.navigation.PendingAction
import music.create.StreamingGenerationPolicy

/**
 * The shell as GenerationController reports to it: messages, the signed-in user the running
 * request belongs to, the sign-in gate, and the Mine page's works list.
 */
internal class ShellEditorView(private val app: AppShell) : EditorView {
    /** The streaming policy the generator is created with; GenerationController.setPolicy changes the live one. */
    var policy = StreamingGenerationPolicy()

    override fun formatString(resId: Int, vararg formatArgs: Any?): String =
        app.getStringResource(resId, *formatArgs.filterNotNull().toTypedArray())

    /** The user whose request is running; a request of another user is not reported. */
    override fun getTitle(): String = app.currentUserId().orEmpty()

    /** Generation progress and failures are shown as a toast. */
    override fun setTitle(title: String) {
        app.toast(title)
    }

    override fun isEditable(): Boolean = app.currentUserId() != null

    /** Reloads [tab] of the Mine page (now when it is shown, else when it is next opened). */
    override fun bindModel(tab: ProfileTab) {
        app.profileEditor.pushTab(tab)
    }

    override fun getSettings(): AccessLevel = app.currentAccessMode()

    /** True while the Mine page is shown, whose works list then takes the finished songs. */
    override fun isSaving(): Boolean = app.navigationState.page == PageState.Mine

    override fun hasFlag(flag: Int): Boolean = app.draftComposer.host.hasFlag(flag)

    /** A submission that needs sign-in waits for it and is replayed with its token. */
    override fun setListener(action: PendingAction) {
        app.requestAccess(action)
    }

    override fun getStatus(): StreamingGenerationPolicy = policy

    /** The result overlay is shown only while the Create page is on screen. */
    override fun isReady(): Boolean = app.navigationState.page == PageState.Create

    /** Opens the root page of this index (0 Home, 1 Create, 2 Mine), where the submitted work is followed. */
    override fun setMode(mode: Int) {
        PageState.entries.getOrNull(mode)?.let(app.navigationState::navigateTo)
    }

    /** A submitted draft is done with: the composer's draft is released for the next one. */
    override fun save() {
        app.draftComposer.releaseDraftAfterPageExit()
    }

    /** The session expired during a replayed submission: the gate gets its token back. */
    override fun setTimestamp(timestamp: Long) {
        app.replayUnauthorized(timestamp)
    }
}
