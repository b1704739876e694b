package app.lyrics

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState

// State accessors and the row lookup that ScrollProgressCollector uses while the lyrics scroll.

internal fun MutableIntState.readFirstIndexState(): Int = intValue

internal fun MutableIntState.writeFirstIndexState(value: Int) {
    intValue = value
}

internal fun MutableIntState.readSecondIndexState(): Int = intValue

internal fun MutableIntState.writeSecondIndexState(value: Int) {
    intValue = value
}

internal fun setSelectedIndex(selectedIndex: MutableIntState, index: Int) {
    selectedIndex.intValue = index
}

/**
 * The row under the middle of the viewport, whose measured height in px [viewportHeight] holds.
 * Before the first measure (0) the anchor row stands in. A middle line in the gap between two rows
 * picks the row below it, and one past the last row picks the last row. Returns -1 when no row is
 * laid out.
 */
internal fun computeTapTarget(
    itemsByIndex: Map<Int, CommentMapper>,
    scrollState: ScrollState,
    anchorIndex: Int,
    viewportHeight: MutableIntState,
): Int {
    if (itemsByIndex.isEmpty()) return -1
    if (viewportHeight.intValue <= 0) return anchorIndex
    val line = scrollState.value + viewportHeight.intValue / 2f
    return itemsByIndex.entries
        .filter { line < it.value.top + it.value.height }
        .minByOrNull { it.value.top }
        ?.key
        ?: itemsByIndex.entries.maxBy { it.value.top }.key
}
