/*
 * Pairs a draft snapshot with flags telling whether undo or redo is currently possible.
 */
package music.create

data class CreateDraftHistoryState(
    val value: CreateDraftSnapshot,
    val canUndo: Boolean,
    val canRedo: Boolean,
)
