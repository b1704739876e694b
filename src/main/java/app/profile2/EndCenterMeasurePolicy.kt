/*
 * Places exactly one child against the end edge, centred vertically, and takes the full maximum
 * size offered.
 */
package app.profile2

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints

private object EndCenterMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // single() throws unless there is exactly one child.
        val measurable = measurables.single()
        // Unbounded width keeps the child's natural width even when wider than the box; only
        // height is capped.
        val placeable = measurable.measure(
            Constraints(maxWidth = Constraints.Infinity, maxHeight = constraints.maxHeight),
        )
        return layout(constraints.maxWidth, constraints.maxHeight) {
            // For a 200x100 box and an 80x40 child, x = 120 and y = 30; placeRelative mirrors x in
            // right-to-left layouts.
            placeable.placeRelative(
                x = constraints.maxWidth - placeable.width,
                y = (constraints.maxHeight - placeable.height) / 2,
            )
        }
    }
}
