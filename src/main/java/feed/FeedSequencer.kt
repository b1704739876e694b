/*
 * Issues generation numbers and builds preload plans only for the newest generation, skipping
 * repeats of the last selection sent.
 */
package feed

class FeedSequencer {
    private var seq = 0L
    private var lastItems: List<HomeRecommendationPreloadItem>? = null

    fun nextSeq(): Long {
        seq++
        lastItems = null
        return seq
    }

    fun updateItems(generation: Long, key: String?, items: List<SongDetail>): HomeRecommendationPreloadPlan? {
        if (generation != seq) return null
        val selected = HomeRecommendationPreloadSelector.selectPreloadItems(key, items)
        if (selected == lastItems) return null
        lastItems = selected
        return HomeRecommendationPreloadPlan(generation, selected)
    }
}
