/*
 * Picks a confirmation action by comparing the captured account and revision against the current
 * ones.
 */
package app.generation

class AccountReconciler {
    fun decide(
        capturedAccountId: String,
        capturedRevision: Long,
        currentAccountId: String,
        currentRevision: Long,
    ): ConfirmAction =
        when {
            // An account mismatch wins over a revision mismatch.
            capturedAccountId != currentAccountId -> ConfirmAction.Discard
            capturedRevision != currentRevision -> ConfirmAction.Requote
            else -> ConfirmAction.Commit
        }
}
