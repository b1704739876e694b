/*
 * Pairs an account refresh draft with the revision it was taken at.
 */
package app.generation

data class RevisionedAccountRefreshDraft(
    val revision: Long,
    val draft: AccountRefreshDraft,
)
