/*
 * Maps each predictive-back event onto a horizontal offset of an Animatable.
 */
package dialog

import androidx.activity.BackEventCompat
import androidx.compose.animation.core.Animatable
import kotlinx.coroutines.flow.FlowCollector

internal class BackProgressEmitter(
    private val translationX: Animatable<Float, *>,
    private val maxWidthPx: Float,
) : FlowCollector<BackEventCompat> {
    override suspend fun emit(value: BackEventCompat) {
        // Progress is clamped to 0..1, so 0.5 with maxWidthPx 920 snaps the offset to 460.
        val p = value.progress.coerceIn(0f, 1f)
        translationX.snapTo(p * maxWidthPx)
    }
}
