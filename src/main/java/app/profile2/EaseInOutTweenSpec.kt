/*
 * Float counterpart of the Dp spec: a fixed 300 ms EaseInOut tween.
 */
package app.profile2

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable

private object EaseInOutTweenSpec {

    /**
     * The segment is unused, so any transition between any states gets this same spec.
     */
    @Composable
    fun createSpec(segment: Transition.Segment<*>): FiniteAnimationSpec<Float> = tween(
        durationMillis = 300,
        easing = EaseInOut,
    )
}
