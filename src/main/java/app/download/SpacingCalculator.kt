package app.download

/** Sizes the Mine page's square grid cells in whole pixels. */
object SpacingCalculator {
    /**
     * The side of one cell: the width left after the padding on both sides and the gaps between
     * [itemsPerRow] cells, shared equally and rounded down. 1080 px, 15 px padding, 12 px gaps and
     * 3 per row give 342. Never below 0.
     */
    fun calculate(maxWidthPx: Int, horizontalPaddingPx: Int, spacingPx: Int, itemsPerRow: Int): Int {
        if (itemsPerRow <= 0) return 0
        val free = maxWidthPx - horizontalPaddingPx * 2 - spacingPx * (itemsPerRow - 1)
        return (free / itemsPerRow).coerceAtLeast(0)
    }
}
