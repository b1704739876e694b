/*
 * Provides a wrapping row layout built on a single remembered MeasurePolicy. Measuring first
 * measures every child without limits and then fills rows greedily while recording each row's
 * width and tallest height. It then sizes the layout from those totals and hands the rows to a
 * private placement helper. Rows, heights and widths are parallel lists filled in the same order,
 * so row index i matches entry i in each list.
 */
package app.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.max

// Lays children out left to right, wrapping to a new row when the next item would exceed the max width;
// items are centered vertically within their row.
@Composable
fun FlowRow(
    modifier: Modifier = Modifier,
    horizontalSpacing: Dp = 8.dp,
    verticalSpacing: Dp = 8.dp,
    content: @Composable () -> Unit
) {
    // The policy is rebuilt only when either spacing changes, and dp values are turned into pixels
    // inside measure because the density comes from MeasureScope.
    val measurePolicy =
        remember(horizontalSpacing, verticalSpacing) {
            object : MeasurePolicy {
                /**
                 * Places rows top to bottom and resets x to 0 at the start of each row; the
                 * spacing added after the last item of a row is never used.
                 */
                private fun Placeable.PlacementScope.placeRows(
                    rows: List<List<Placeable>>,
                    rowHeights: List<Int>,
                    horizontalSpacingPx: Int,
                    verticalSpacingPx: Int
                ) {
                    var y = 0
                    rows.forEachIndexed { rowIndex, row ->
                        val rowHeight = rowHeights[rowIndex]
                        var x = 0
                        row.forEach { placeable ->
                            placeable.placeRelative(
                                x = x,
                                y = y + (rowHeight - placeable.height) / 2
                            )
                            x += placeable.width + horizontalSpacingPx
                        }
                        // rowHeights must hold one entry per row, which measure guarantees by
                        // adding a height every time it adds a row.
                        y += rowHeight + verticalSpacingPx
                    }
                }

                override fun MeasureScope.measure(
                    measurables: List<Measurable>,
                    constraints: Constraints
                ): MeasureResult {
                    val maxWidth = constraints.maxWidth
                    val horizontalSpacingPx = horizontalSpacing.roundToPx()
                    val verticalSpacingPx = verticalSpacing.roundToPx()
                    // Children are measured with unbounded constraints, so an item wider than
                    // maxWidth is not shrunk and overflows its row.
                    val placeables = measurables.map { it.measure(Constraints()) }

                    val rows = mutableListOf<List<Placeable>>()
                    val rowHeights = mutableListOf<Int>()
                    val rowWidths = mutableListOf<Int>()

                    var currentRow = mutableListOf<Placeable>()
                    var currentRowWidth = 0
                    var currentRowHeight = 0

                    placeables.forEach { placeable ->
                        val spacingBeforeItem = if (currentRow.isEmpty()) 0 else horizontalSpacingPx
                        // With maxWidth 100 and 8 px spacing, a row already 60 wide plus an item
                        // 40 wide gives 60 + 8 + 40 = 108, which wraps. An empty row never wraps,
                        // so an oversized item still takes a row by itself.
                        val willExceed =
                            currentRow.isNotEmpty() &&
                                currentRowWidth + spacingBeforeItem + placeable.width > maxWidth
                        if (willExceed) {
                            rows.add(currentRow)
                            rowWidths.add(currentRowWidth)
                            rowHeights.add(currentRowHeight)
                            currentRow = mutableListOf()
                            currentRowWidth = 0
                            currentRowHeight = 0
                        }
                        // This is recomputed after a possible wrap because the new row is empty
                        // and its first item needs no leading spacing.
                        val spacingForCurrentItem = if (currentRow.isEmpty()) 0 else horizontalSpacingPx
                        currentRow.add(placeable)
                        currentRowWidth += spacingForCurrentItem + placeable.width
                        currentRowHeight = max(currentRowHeight, placeable.height)
                    }

                    // Adds the last row, which the loop never closes itself; with no children
                    // nothing is added and the height comes out as 0.
                    if (currentRow.isNotEmpty()) {
                        rows.add(currentRow)
                        rowWidths.add(currentRowWidth)
                        rowHeights.add(currentRowHeight)
                    }

                    // The layout reports the full max width when bounded, however narrow its rows
                    // are; when unbounded it reports the widest row.
                    val contentWidth =
                        if (constraints.hasBoundedWidth) maxWidth else (rowWidths.maxOrNull() ?: 0)
                    // Spacing only goes between rows, so two rows 40 and 30 tall with 8 px spacing
                    // give a height of 78.
                    val contentHeight =
                        rowHeights.sum() + verticalSpacingPx * max(0, rows.size - 1)

                    return layout(contentWidth, contentHeight) {
                        placeRows(
                            rows = rows,
                            rowHeights = rowHeights,
                            horizontalSpacingPx = horizontalSpacingPx,
                            verticalSpacingPx = verticalSpacingPx
                        )
                    }
                }
            }
        }

    Layout(
        content = content,
        modifier = modifier,
        measurePolicy = measurePolicy
    )
}
