package image.painter

import androidx.compose.ui.layout.LayoutModifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first

public class SizeAwareModifier : LayoutModifier, q5.h_2 {

    // Keeps only the latest measured constraints so the size can be awaited later.
    private val sizeChannel = MutableSharedFlow<Constraints>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    override fun MeasureScope.measure(
        measurable: Measurable,
        constraints: Constraints
    ): MeasureResult {
        // With DROP_OLDEST this emit never fails, and measure cannot suspend.
        sizeChannel.tryEmit(constraints)
        return measurable.measure(constraints)
            .run {
                // The child keeps its own size and origin, so this modifier only records
                // constraints.
                layout(width, height) {
                    this@run.place(0, 0)
                }
            }
    }

    /**
     * Zero constraints are skipped, so callers suspend until a nonzero size has been measured. The
     * replayed value serves callers that arrive after measuring.
     */
    override suspend fun a() = d5.h_2.r(sizeChannel.first { !it.isZero })
}
