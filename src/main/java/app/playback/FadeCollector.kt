package app.playback

import androidx.activity.b_2
import androidx.compose.animation.core.Animatable
import zj.e_2

internal class FadeCollector(
    private val animatable: Animatable<Float, *>,
) : e_2<b_2> {
    override suspend fun emit(value: b_2) {
        // The input is clamped first, so the target stays within 0..1. For example, 0.25 snaps to
        // 0.75, and 1.4 snaps to 0.
        animatable.snapTo(1f - value.a().coerceIn(0f, 1f))
    }
}
