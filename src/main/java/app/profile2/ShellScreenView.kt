package app.profile2

import androidx.compose.foundation.ScrollState
import app.generation.ContentVisibility
import app.generation.ScreenView
import kotlinx.coroutines.launch

/**
 * The Create page as DraftComposer and SongCreationController see it: texts and messages, whether
 * the user may act (signed in), the batch sizes the plan allows, and the shell's page, bottom bar
 * and scroll position.
 */
internal class ShellScreenView(private val app: AppShell) : ScreenView {
    /** The Create page's scroll position; scrollToTop returns it to the top. */
    val scrollState = ScrollState(0)

    override fun formatString(resId: Int, vararg formatArgs: Any?): String =
        app.getStringResource(resId, *formatArgs.filterNotNull().toTypedArray())

    override fun showMessage(message: String) {
        app.toast(message)
    }

    /** Creating needs a session. */
    override fun isEnabled(): Boolean = app.currentUserId() != null

    /** The batch sizes the composer offers (1 to 4) are open; the server decides what a request may cost. */
    override fun hasFlag(flag: Int): Boolean = flag in 1..4

    /**
     * The composer takes the entry's place: Create is opened (a link or a recipe starts it from
     * another page) and what covers the page (the Mine menu) is closed, so the composer is seen.
     */
    override fun hide() {
        app.createNavigator.open()
        app.navigationState.setMenuOpen(false)
    }

    override fun show() {
        app.createNavigator.open()
    }

    override fun refresh() {
        app.createNavigator.open()
    }

    /** True while Create's entry home is shown, which keeps the bottom bar; the composer hides it. */
    override fun setBusy(busy: Boolean) {
        app.navigationState.setBottomBarVisible(busy)
    }

    /** Back from the composer to the entry home, with its bottom bar. */
    override fun dismiss() {
        app.navigationState.setBottomBarVisible(true)
    }

    /** A song of the Mine page is the user's own; elsewhere it is public content. */
    override fun getVisibility(): ContentVisibility =
        if (app.navigationState.page == PageState.Mine) ContentVisibility.OwnedPrivate else ContentVisibility.PublicContent

    override fun scrollToTop() {
        app.scope.launch { scrollState.scrollTo(0) }
    }

    /** Leaves Create for the page it was entered from. */
    override fun reset() {
        app.createNavigator.navigateBack()
    }
}
