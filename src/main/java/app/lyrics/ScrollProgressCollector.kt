/*
 * Collects scroll positions and, for each one, updates the selected row and two values that only
 * grow: the furthest lyric index reached and the furthest scroll percentage.
 */
package app.lyrics

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import app.playback2.TimedLyricDisplayRow
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.FlowCollector

private class ScrollProgressCollector(
    private val rows: List<TimedLyricDisplayRow>,
    private val scrollState: ScrollState,
    private val itemsByIndex: Map<Int, CommentMapper>,
    private val anchorIndex: Int,
    private val anchorState: MutableIntState,
    private val selectedIndex: MutableIntState,
    private val firstIndexState: MutableIntState,
    private val secondIndexState: MutableIntState
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val currentTarget = computeTapTarget(itemsByIndex, scrollState, anchorIndex, anchorState)
        if (currentTarget >= 0) {
            setSelectedIndex(selectedIndex, currentTarget)
            // The row's lyricIndex replaces the stored value only if it is larger. When no row
            // exists at that position, the raw target is used instead.
            firstIndexState.writeFirstIndexState(maxOf(firstIndexState.readFirstIndexState(), rows.getOrNull(currentTarget)?.lyricIndex ?: currentTarget))
        }
        val maxScroll = scrollState.maxValue
        // A maxValue of 0 skips the percentage, which would otherwise divide by zero.
        if (maxScroll > 0) {
            // For example, value 450 with maxValue 600 gives 75. coerceIn keeps the result within
            // 0..100.
            val percent = (value.toFloat() / maxScroll * 100).roundToInt().coerceIn(0, 100)
            secondIndexState.writeSecondIndexState(maxOf(secondIndexState.readSecondIndexState(), percent))
        }
    }
}
