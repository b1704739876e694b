/*
 * Gives Dp-valued transitions a fixed 300 ms tween with EaseInOut easing.
 */
package app.profile2

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

private object DpEaseInOutTweenSpec {

    /**
     * The segment is ignored, so every state change, in either direction, animates the same way.
     */
    @Composable
    fun createSpec(segment: Transition.Segment<*>): FiniteAnimationSpec<Dp> = tween(
        durationMillis = 300,
        easing = EaseInOut,
    )
}
