/*
 * One preload entry pairing a content id with an optional cover URL.
 */
package feed

data class HomeRecommendationPreloadItem(
    val contentId: String,
    val coverUrl: String?,
)
