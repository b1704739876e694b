/*
 * Snaps the Animatable to one minus each back event's progress, clamped to 0..1, so progress 0.25
 * gives 0.75.
 */
package app.playback

import androidx.activity.BackEventCompat
import androidx.compose.animation.core.Animatable
import kotlinx.coroutines.flow.FlowCollector

internal class FadeCollector(
    private val animatable: Animatable<Float, *>,
) : FlowCollector<BackEventCompat> {
    override suspend fun emit(value: BackEventCompat) {
        animatable.snapTo(1f - value.progress.coerceIn(0f, 1f))
    }
}
