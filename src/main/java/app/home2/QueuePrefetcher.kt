/*
 * Keeps song-content and cover prefetches in step with the window planned by a FeedSequencer.
 * updateQueue hands the token and items to the sequencer and does nothing when no plan comes back.
 * Running cover requests are kept per content id together with the item they were made for.
 * clearAll cancels all of them and returns the sequencer's next sequence number.
 */
package app.home2

import feed.FeedSequencer
import feed.HomeRecommendationPreloadItem
import feed.SongDetail

internal class QueuePrefetcher(
    private val songContentPrefetcher: SongContentPrefetcher,
    private val coverPrefetcher: CoverSource,
) {
    private val sessionState = FeedSequencer()
    private val activeCovers = linkedMapOf<String, ActiveCoverPreload>()

    fun clearAll(): Long {
        activeCovers.values.forEach { it.token.cancel() }
        activeCovers.clear()
        return sessionState.nextSeq()
    }

    fun release() {
        clearAll()
    }

    fun updateQueue(
        sessionToken: Long,
        activeContentId: String?,
        items: List<SongDetail>,
    ) {
        val plan = sessionState.updateItems(sessionToken, activeContentId, items) ?: return
        val nextItems = plan.items
        val nextById = nextItems.associateBy { it.contentId }
        val staleCovers =
            activeCovers.keys.filter { nextById[it] != activeCovers[it]?.item }
        staleCovers.forEach { contentId ->
            activeCovers.remove(contentId)?.token?.cancel()
        }

        if (nextItems.isEmpty()) return

        // 只维护当前预读窗口。
        songContentPrefetcher.prefetch(nextItems.map { it.contentId })

        nextItems.forEach { item ->
            val active = activeCovers[item.contentId]
            // Unchanged items keep their running request. A null token leaves nothing tracked, so
            // the item is requested again on the next update.
            if (active?.item == item) return@forEach
            val token = coverPrefetcher.prefetch(item)
            if (token != null) activeCovers[item.contentId] = ActiveCoverPreload(item, token)
        }
    }

    private data class ActiveCoverPreload(
        val item: HomeRecommendationPreloadItem,
        val token: ImageRequest,
    )
}
