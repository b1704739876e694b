/*
 * Maintains the lyrics draft as a list of versions with undo and redo, and each call returns a new
 * LyricsDraftState. An edit appends a version and marks it open, then overwrites that version in
 * place while the user stays on it. recordGeneration adds generated lyrics, and trim or finalize
 * close the open version. findAnchor tells whether the open version repeats the one before it.
 */
package music.create

object LyricsHistoryReducer {
    /**
     * Version cap, enforced only by recordGeneration and trimHistory; applyEdit alone can grow the
     * list past it.
     */
    private const val MAX_HISTORY_SIZE = 10

    fun createState(text: String): LyricsDraftState = LyricsDraftState(
        text = text,
        hasEdits = false,
        history = listOf(text),
        historyIndex = 0,
        openIndex = null,
    )

    fun edit(state: LyricsDraftState, text: String): LyricsDraftState = applyEdit(state, text)

    /**
     * The cursor from the inserter is clamped to the new text length, since the edited state
     * always holds the inserted text.
     */
    fun applySuggestion(state: LyricsDraftState, position: Int, marker: String): LyricsInsertionResult {
        val inserted = TextMarkerInserter.insertMarker(state.text, position, marker)
        val editedState = applyEdit(state, inserted.text)
        return LyricsInsertionResult(
            state = editedState,
            cursor = inserted.cursor.coerceAtMost(editedState.text.length),
        )
    }

    fun recordGeneration(state: LyricsDraftState, generatedLyrics: String): LyricsDraftState {
        val anchor = findAnchor(state)
        // A duplicate open version is dropped and its predecessor becomes the base: [A, B, B] with
        // index and open at 2 gives base [A, B] at index 1.
        val baseHistory = when (anchor) {
            is HistoryMatch.Duplicate -> anchor.history
            is HistoryMatch.Divergent,
            null -> state.history
        }
        val baseIndex = when (anchor) {
            is HistoryMatch.Duplicate -> anchor.anchorIndex
            is HistoryMatch.Divergent -> anchor.index
            null -> state.historyIndex
        }

        // 生成结果与锚点版本相同时，只移动到锚点并更新文字，不追加新版本。
        if (generatedLyrics == baseHistory.getOrNull(baseIndex)) {
            return state.copy(
                text = generatedLyrics,
                hasEdits = true,
                history = baseHistory,
                historyIndex = baseIndex,
                openIndex = null,
            )
        }

        // With 10 entries at index 9, appending makes 11, so the oldest is dropped and the new
        // lyrics land at index 9.
        val truncated = baseHistory.take(baseIndex + 1) + generatedLyrics
        val trimAmount = (truncated.size - MAX_HISTORY_SIZE).coerceAtLeast(0)
        val trimmed = truncated.drop(trimAmount)
        return state.copy(
            text = generatedLyrics,
            hasEdits = true,
            history = trimmed,
            historyIndex = trimmed.lastIndex,
            openIndex = null,
        )
    }

    fun trim(state: LyricsDraftState): LyricsDraftState = trimHistory(state)

    /**
     * openIndex is kept, so redoing back onto the open version lets the next edit overwrite it
     * again.
     */
    fun undo(state: LyricsDraftState): LyricsDraftState = if (state.canUndo) {
        val newIndex = state.historyIndex - 1
        state.copy(text = state.history[newIndex], historyIndex = newIndex)
    } else {
        state
    }

    fun redo(state: LyricsDraftState): LyricsDraftState = if (state.canRedo) {
        val newIndex = state.historyIndex + 1
        state.copy(text = state.history[newIndex], historyIndex = newIndex)
    } else {
        state
    }

    fun finalize(state: LyricsDraftState): LyricsDraftState = trimHistory(
        state.copy(hasEdits = true),
    )

    private fun applyEdit(state: LyricsDraftState, text: String): LyricsDraftState {
        val openIndex = state.openIndex
        return when {
            // 当前停留在打开的版本上时，直接覆盖该版本。
            openIndex != null && state.historyIndex == openIndex -> {
                val history = state.history.toMutableList()
                history[openIndex] = text
                state.copy(
                    text = text,
                    hasEdits = true,
                    history = history,
                    historyIndex = openIndex,
                )
            }

            // Going back to the current version's text closes the open version and discards any
            // redo versions after it.
            text == state.history.getOrNull(state.historyIndex) ->
                state.copy(
                    text = text,
                    hasEdits = true,
                    history = state.history.take(state.historyIndex + 1),
                    openIndex = null,
                )

            else -> {
                // Appends after the current version and marks it open, so later keystrokes
                // overwrite it: [A] at index 0 edited to B gives [A, B] with index and open at 1.
                val truncated = state.history.take(state.historyIndex + 1) + text
                state.copy(
                    text = text,
                    hasEdits = true,
                    history = truncated,
                    historyIndex = truncated.lastIndex,
                    openIndex = truncated.lastIndex,
                )
            }
        }
    }

    private fun trimHistory(state: LyricsDraftState): LyricsDraftState {
        val anchor = findAnchor(state)
        // Trims only when the user is on an open version that differs from its predecessor;
        // otherwise openIndex is left unchanged.
        if (anchor == null || anchor is HistoryMatch.Duplicate) return state
        val trimAmount = (state.history.size - MAX_HISTORY_SIZE).coerceAtLeast(0)
        return if (trimAmount > 0) {
            state.copy(
                history = state.history.drop(trimAmount),
                historyIndex = state.historyIndex - trimAmount,
                openIndex = null,
            )
        } else {
            state.copy(openIndex = null)
        }
    }

    private fun findAnchor(state: LyricsDraftState): HistoryMatch? {
        val index = state.openIndex ?: return null
        if (state.historyIndex != index) return null
        // getOrNull keeps index 0 in range: a missing predecessor yields null, so the first
        // version is Divergent.
        return if (state.history.getOrNull(index) == state.history.getOrNull(index - 1)) {
            HistoryMatch.Duplicate(state.history.take(index), index - 1)
        } else {
            HistoryMatch.Divergent(index)
        }
    }

    private sealed interface HistoryMatch {
        data class Divergent(val index: Int) : HistoryMatch

        data class Duplicate(
            val history: List<String>,
            val anchorIndex: Int,
        ) : HistoryMatch
    }
}
