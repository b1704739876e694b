package app.devicephone

/**
 * Where sign-in stands. Unknown until the stored session has been read; then Granted with the
 * signed-in user's session, or Denied when there is none (signed out, or the session was lost).
 */
sealed interface SessionState {
    /** The stored session has not been read yet. */
    data object Unknown : SessionState

    /** No one is signed in. */
    data object Denied : SessionState

    /** A user is signed in with [session]. */
    data class Granted(val session: AuthSession) : SessionState
}
