/*
 * Measures its child at the incoming constraints, places it at the origin, and records those
 * constraints so Coil can later ask for the target size. size() suspends until a measurement with
 * nonzero max width and height arrives.
 */
package image.painter

import androidx.compose.ui.layout.LayoutModifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import coil3.size.Dimension
import coil3.size.Size
import coil3.size.SizeResolver
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first

public class SizeAwareModifier : LayoutModifier, SizeResolver {

    // Keeps only the latest measured constraints so the size can be awaited later.
    private val sizeChannel = MutableSharedFlow<Constraints>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    override fun MeasureScope.measure(
        measurable: Measurable,
        constraints: Constraints
    ): MeasureResult {
        // tryEmit cannot fail with DROP_OLDEST, so measuring never suspends and the newest
        // constraints always win.
        sizeChannel.tryEmit(constraints)
        return measurable.measure(constraints)
            .run {
                layout(width, height) {
                    this@run.place(0, 0)
                }
            }
    }

    /**
     * For example, a bounded max width of 300 with an unbounded height gives Size(300, Undefined),
     * while constraints with a zero max side are skipped.
     */
    override suspend fun size() = sizeChannel.first { !it.isZero }.run {
        // An unbounded side is left undefined.
        Size(if (hasBoundedWidth) Dimension(maxWidth) else Dimension.Undefined, if (hasBoundedHeight) Dimension(maxHeight) else Dimension.Undefined)
    }
}
