/*
 * Animates the wrapped Animatable up to 1f with a 180 ms tween when run as a suspending block with
 * a scope.
 */
package app.playback

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

internal class FadeAnimation(
    private val animatable: Animatable<Float, *>,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? =
        animatable.animateTo(1f, tween(180))
}
