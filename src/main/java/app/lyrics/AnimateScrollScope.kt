/*
 * Animates a scroll toward a target that requestScrollTarget recomputes on every frame. The motion
 * runs inside a ScrollScope, so each frame is applied through scrollBy.
 */
package app.lyrics

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density

private suspend fun ScrollScope.runScrollAnimation(
    scrollState: ScrollState,
    itemsByIndex: Map<Int, CommentMapper>,
    anchorIndex: Int,
    source: ViewSource,
    density: Density,
    isDragging: Boolean,
    selectedIndex: MutableIntState,
    scrollTarget: State<Float>
) {
    val start = scrollState.value.toFloat()
    // Each frame moves from the fixed start toward the freshly computed target and scrolls by the
    // gap from the current value. For example, start 100, target 300 and value 0.5 give position
    // 200, so a view at 150 scrolls by 50. At value 1 the view lands on the target even if it
    // moved.
    animate(0f, 1f, animationSpec = tween(easing = getEasing(), durationMillis = 400)) { value, _ ->
        scrollBy(start + (requestScrollTarget(itemsByIndex, anchorIndex, scrollState, source, density, isDragging, selectedIndex, scrollTarget) - start) * value - scrollState.value)
    }
}
