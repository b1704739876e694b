package app.home2

/** Warms the song content cache for the given content ids. */
fun interface SongContentPrefetcher {
    fun prefetch(contentIds: List<String>)
}
