package app.profile2

import app.comments.CommentHost

/** Strings, errors, the signed-in user and the home lists' comment counts for the comment panel. */
internal class ShellCommentHost(private val app: AppShell) : CommentHost {
    override fun localized(resId: Int): String = app.getStringResource(resId)

    override fun showError(message: String) = app.showToast(message)

    /** The home lists show the new count. */
    override fun notifyCommentCount(songId: String, count: Int) {
        app.updateFeedSong(songId) { it.copy(commentCount = count) }
    }

    override fun isLoggedIn(): Boolean = app.currentUserId() != null

    override fun currentUserId(): String = app.currentUserId().orEmpty()

    /** The home lists' count when they hold the song (they get every update), else the count it was opened with. */
    override fun restorePosition(songId: String, count: Int): Int =
        app.playlistStore.items.firstOrNull { it.songId == songId }?.commentCount ?: count
}
