/*
 * Times a Boolean visibility transition: showing waits 100 ms and then runs for 200 ms, while
 * hiding runs for 100 ms at once, both with EaseInOut.
 */
package app.profile2

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable

private object VisibilityTweenSpec {

    @Composable
    fun createSpec(segment: Transition.Segment<Boolean>): FiniteAnimationSpec<Float> {
        val target = segment.targetState
        // The appearing animation ends at 300 ms, the same total as the other tweens here.
        val durationMillis = if (target) 200 else 100
        val delayMillis = if (target) 100 else 0
        return tween(durationMillis = durationMillis, delayMillis = delayMillis, easing = EaseInOut)
    }
}
