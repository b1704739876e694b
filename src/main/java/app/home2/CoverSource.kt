package app.home2

import feed.HomeRecommendationPreloadItem

/** Prefetches the cover of one recommendation item; null when nothing was requested. */
fun interface CoverSource {
    fun prefetch(item: HomeRecommendationPreloadItem): ImageRequest?
}
