/*
 * Immutable lyrics draft with undo history; its flags derive from historyIndex and text.
 */
package music.create

data class LyricsDraftState(
    val text: String,
    val hasEdits: Boolean,
    val history: List<String>,
    val historyIndex: Int,
    val openIndex: Int?,
) {
    val canUndo: Boolean get() = historyIndex > 0
    val canRedo: Boolean get() = historyIndex < history.lastIndex
    val hasText: Boolean get() = text.isNotBlank()
    /**
     * The check is strictly greater, so text of length exactly 5000 is not over the limit.
     */
    val isOverLimit: Boolean get() = text.length > 5000
}
