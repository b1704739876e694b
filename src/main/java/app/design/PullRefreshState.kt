/*
 * Tracks a pull-to-refresh gesture as an offset and a refreshing flag held in Compose state.
 * dispatchPull moves the offset using SwipeMath and maxOffset. onRelease either starts a refresh,
 * when the offset has reached triggerOffset, or settles back. settle and reset end a refresh. Only
 * one offset animation runs at a time, because each pull or settle cancels the previous job.
 */
package app.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PullRefreshState internal constructor(
    private val maxOffset: Float,
    private val triggerOffset: Float,
    private val scope: CoroutineScope,
) {
    private val offsetState = mutableFloatStateOf(0f)
    private val refreshingState = mutableStateOf(false)
    private var animationJob: Job? = null

    val offset: Float get() = offsetState.floatValue

    val progress: Float get() = SwipeMath.INSTANCE.fractionOf(offset, triggerOffset)

    val isRefreshing: Boolean get() = refreshingState.value

    var isScrollActive: Boolean = false

    var isDisabled: Boolean = false

    // Animates the offset back to zero, then clears the refreshing flag.
    fun settle() {
        // With nothing to animate, the flag clears at once; otherwise it stays true until the
        // animation ends.
        if (offset == 0f) {
            refreshingState.value = false
            return
        }
        animationJob?.cancel()
        val from = offset
        animationJob = scope.launch {
            Animatable(from).let { animation ->
                animation.animateTo(
                    targetValue = 0f,
                    animationSpec = tween(
                        durationMillis = 250,
                        easing = FastOutSlowInEasing,
                    ),
                ) { offsetState.floatValue = value }
                offsetState.floatValue = 0f
                refreshingState.value = false
            }
        }
    }

    // Returns the part of the delta consumed by the pull.
    fun dispatchPull(delta: Float): Float {
        // A positive delta is reported as fully consumed without moving the offset; a negative one
        // passes through.
        if (isRefreshing || isDisabled) return if (delta > 0f) delta else 0f
        // A pull starts from rest only during an active scroll; offset 0, delta 5 and
        // isScrollActive false consume nothing.
        if (delta > 0f && !isScrollActive && offset == 0f) return 0f
        // Stops a running settle so it cannot overwrite the dragged offset.
        animationJob?.cancel()
        val result = SwipeMath.INSTANCE.consumeDelta(offset, delta, maxOffset)
        offsetState.floatValue = result.next
        return result.consumed
    }

    fun onRelease(onRefresh: () -> Unit) {
        if (isRefreshing || isDisabled) return
        if (SwipeMath.INSTANCE.isAtLeast(offset, triggerOffset)) {
            refreshingState.value = true
            onRefresh()
        } else {
            settle()
        }
    }

    fun reset() {
        animationJob?.cancel()
        refreshingState.value = false
        offsetState.floatValue = 0f
    }
}

@Composable
internal fun rememberBrandPullRefreshState(
    maxOffset: Float,
    triggerOffset: Float = maxOffset,
): PullRefreshState {
    val scope = rememberCoroutineScope()
    // Keyed on both offsets, so changing either builds a fresh state and drops the current offset
    // and flag.
    return remember(maxOffset, triggerOffset) {
        PullRefreshState(
            maxOffset = maxOffset,
            triggerOffset = triggerOffset,
            scope = scope,
        )
    }
}
