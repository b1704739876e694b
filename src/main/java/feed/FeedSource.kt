package feed

/** Supplies recommendation pages to [HomeRecommendation]. */
interface FeedSource {
    suspend fun fetchPage(cursor: String?, tag: String?, pageSize: Int): HomeFeedOutcome
}
