package app.profile2

import app.comments.ConfirmDialogStyle
import app.download.ProfileTab

/**
 * The shell as SongActionController sees it: the sign-in state, strings and toasts, the comment
 * panel that holds a song's count, and the Mine page's liked list.
 */
internal class ShellSongActionHost(private val app: AppShell) : ConfirmDialogStyle {
    override fun isLoggedIn(): Boolean = app.currentUserId() != null

    /** The open comment panel keeps its own live count for its song. */
    override fun isSongPinned(songId: String): Boolean =
        app.appActions.state.isSheetOpen && app.appActions.threadId == songId

    override fun getString(resId: Int, vararg args: Any?): String =
        if (args.isEmpty()) app.context.getString(resId) else app.context.getString(resId, *args)

    override fun showToast(message: String) = app.showToast(message)

    /** The tab's list is stale: it reloads now when shown, else when next opened. */
    override fun selectTab(tab: ProfileTab) = app.profileEditor.pushTab(tab)

    /** An unliked song leaves the Mine page's liked list. */
    override fun onSongRemoved(songId: String) {
        app.userStore.playlists.removeAll { it.songId == songId }
    }
}
