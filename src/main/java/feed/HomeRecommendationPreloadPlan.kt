/*
 * Groups a list of preload items under a numeric generation value.
 */
package feed

data class HomeRecommendationPreloadPlan(
    val generation: Long,
    val items: List<HomeRecommendationPreloadItem>,
)
