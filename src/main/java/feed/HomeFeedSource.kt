package feed

/** Supplies home feed pages to [MusicFeedViewModel]. */
internal interface HomeFeedSource {
    suspend fun load(cursor: String?, tag: String?): HomeFeedOutcome
}
