/*
 * Selects the current song and at most its successor from a song list as preload items.
 */
package feed

object HomeRecommendationPreloadSelector {
    fun selectPreloadItems(currentSongId: String?, items: List<SongDetail>): List<HomeRecommendationPreloadItem> {
        val currentId = currentSongId ?: return emptyList()
        if (currentId.isBlank()) return emptyList()

        // Drops blank ids and keeps each id's first occurrence, so indexes count only unique
        // songs.
        val uniqueItems = items
            .filter { it.id.isNotBlank() }
            .distinctBy { it.id }
        val currentIndex = uniqueItems.indexOfFirst { it.id == currentId }
        // For example, at index 4 of 5 items, subList(4, 5) yields just one item.
        if (currentIndex < 0) return emptyList()

        // The current item and at most the one after it
        return uniqueItems
            .subList(currentIndex, minOf(currentIndex + 2, uniqueItems.size))
            .map { HomeRecommendationPreloadItem(contentId = it.id, coverUrl = it.coverUrl) }
    }
}
