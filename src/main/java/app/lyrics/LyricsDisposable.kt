/*
 * Acts as clean-up for a DisposableEffect. On dispose it first releases the holder, then ends any
 * drag through finishDrag on the shared offset, anchor and index states.
 */
package app.lyrics

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class LyricsDisposable(
    private val holder: ResourceHolder,
    private val dragOffset: MutableState<Float>,
    private val dragAnchor: State<Float>,
    private val firstIndexState: MutableIntState,
    private val secondIndexState: MutableIntState,
    private val progressState: MutableIntState
) : DisposableEffectResult {
    override fun dispose() {
        holder.release()
        finishDrag(dragOffset, dragAnchor, firstIndexState, secondIndexState, progressState)
    }
}
