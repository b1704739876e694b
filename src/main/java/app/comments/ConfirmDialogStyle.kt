package app.comments

import app.download.ProfileTab

/**
 * What [SongActionController] needs from its screen: the login gate, strings, toasts and the
 * profile tab.
 */
internal interface ConfirmDialogStyle {
    fun isLoggedIn(): Boolean

    /** True for a song whose comment count is held by the screen and must not be replaced. */
    fun isSongPinned(songId: String): Boolean

    fun getString(resId: Int, vararg args: Any?): String

    fun showToast(message: String)

    fun selectTab(tab: ProfileTab)

    /** Called after the like of a song was removed. */
    fun onSongRemoved(songId: String)
}
