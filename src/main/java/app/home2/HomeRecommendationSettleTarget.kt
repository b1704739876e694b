/*
 * Pairs a content id with a generation number; two targets are equal only when both match.
 */
package app.home2

data class HomeRecommendationSettleTarget(
    val contentId: String,
    val generation: Long
)
