package music.create

/**
 * The credits a create request costs: [cost] is what the user pays, [originalCost] the price
 * before any discount.
 */
data class GenerationPrice(
    val cost: Int,
    val originalCost: Int,
)
