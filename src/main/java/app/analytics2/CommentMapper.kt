package app.analytics2

/**
 * Decides whether a return to the foreground starts a new reporting session: it does once the app
 * has been in the background for [SESSION_TIMEOUT_MS] or longer.
 */
object CommentMapper {
    private const val SESSION_TIMEOUT_MS = 30_000L

    fun shouldReport(backgroundGapMs: Long): Boolean = backgroundGapMs >= SESSION_TIMEOUT_MS
}
