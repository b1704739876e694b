package app.comments

/**
 * What [CommentManager] needs from the screen that shows the comment panel: strings, messages,
 * the signed-in user and the song's comment count.
 */
internal interface CommentHost {
    /** The localized text of a string resource id. */
    fun localized(resId: Int): String

    fun showError(message: String)

    /** Reports the new comment count of a song, so other screens can show it. */
    fun notifyCommentCount(songId: String, count: Int)

    /** True when a user is signed in; otherwise the host may ask the user to sign in. */
    fun isLoggedIn(): Boolean

    fun currentUserId(): String

    /** The comment count to show for a song that has no cached page, given the count known when it was opened. */
    fun restorePosition(songId: String, count: Int): Int
}
