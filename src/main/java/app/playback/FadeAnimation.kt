package app.playback

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import wj.m0_2

internal class FadeAnimation(
    private val animatable: Animatable<Float, *>,
) : suspend (m0_2) -> Any? {
    /**
     * Runs up to 1 over 180 ms, starting from wherever the value currently is.
     */
    override suspend fun invoke(scope: m0_2): Any? =
        animatable.animateTo(1f, tween(180))
}
