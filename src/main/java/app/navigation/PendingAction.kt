/*
 * Lists the kinds of deferred action, each tagged with a Long token; ProtectedRoute also carries a
 * uri. Being data classes, two actions are equal when kind and fields match.
 */
package app.navigation

sealed interface PendingAction {
    val token: Long

    data class Startup(
        override val token: Long,
    ) : PendingAction

    data class Profile(
        override val token: Long,
    ) : PendingAction

    data class ProtectedAction(
        override val token: Long,
    ) : PendingAction

    data class CreateSubmission(
        override val token: Long,
    ) : PendingAction

    data class ResumableProtectedAction(
        override val token: Long,
    ) : PendingAction

    data class ProtectedRoute(
        override val token: Long,
        val uri: String,
    ) : PendingAction
}
