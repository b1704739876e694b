/*
 * Turns each false emission of a Boolean flow into a call to handleDragState, which receives every
 * scroll, drag and index state captured at construction; true emissions are ignored. The collector
 * keeps nothing of its own. Each field is passed through unchanged, so all updates land in the
 * very state objects the caller owns.
 */
package app.lyrics

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

private class LyricsCollector(
    private val isDragging: Boolean,
    private val scrollState: ScrollState,
    private val anchorIndex: Int,
    private val dragOffset: MutableState<Float>,
    private val itemsByIndex: Map<Int, CommentMapper>,
    private val selectedIndex: MutableIntState,
    private val dragAnchor: MutableState<Float>,
    private val dragStartIndex: MutableIntState,
    private val holder: ResourceHolder,
    private val scope: CoroutineScope,
    private val flingState: State<Float>,
    private val source: ViewSource,
    private val density: Density,
    private val targetState: State<Float>,
    private val targetValue: MutableState<Float>,
    private val postFlingState: State<Float>,
    private val firstIndexState: MutableIntState,
    private val secondIndexState: MutableIntState,
    private val progressState: MutableIntState,
    private val flingProgress: State<Float>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The branch reacts to the emitted value, but the isDragging passed on is the value
        // captured at construction, so the two can differ.
        if (!value) {
            handleDragState(isDragging, scrollState, anchorIndex, dragOffset, itemsByIndex, selectedIndex, dragAnchor, dragStartIndex, holder, scope, flingState, source, density, targetState, targetValue, postFlingState, firstIndexState, secondIndexState, progressState, flingProgress)
        }
    }
}
