package feed

import app.share.result.ActiveUserRegistry
import app.share.result.AppError
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import kotlinx.coroutines.CancellationException

/**
 * Feed API requests for the home feed and the recommendation pager. Each fetches a section
 * envelope and maps it to a [HomeFeedOutcome]; failures come back as an empty page with an error
 * status instead of being thrown.
 *
 * [contentFilter] is the registry of blocked users the feed screens filter against.
 */
class FeedRepository(
    private val httpClient: HttpClient,
    val contentFilter: ActiveUserRegistry,
) {
    /** One page of the home feed for [tag] (null for all), continuing from [cursor]. */
    suspend fun loadHome(cursor: String?, tag: String?): HomeFeedOutcome =
        fetchFeed("api/v1/feed/sections/HOME", cursor, HOME_PAGE_SIZE, tag)

    /** One page of [pageSize] recommended songs for [tag], continuing from [cursor]. */
    suspend fun fetchRecommendations(cursor: String?, pageSize: Int, tag: String?): HomeFeedOutcome =
        fetchFeed("api/v1/feed/recommendations", cursor, pageSize, tag)

    private suspend fun fetchFeed(path: String, cursor: String?, limit: Int, tag: String?): HomeFeedOutcome {
        return try {
            val envelope = httpClient.get(path) {
                // A null or blank cursor asks for the first page; a null or blank tag sends none.
                cursor?.takeIf { it.isNotBlank() }?.let { parameter("cursor", it) }
                parameter("limit", limit)
                tag?.takeIf { it.isNotBlank() }?.let { parameter("tag", it) }
            }.body<SectionEnvelope>()
            // A failed envelope, or success without a feed, is an error.
            val feed = envelope.data?.feed
            if (!envelope.success || feed == null) {
                return HomeFeedOutcome(emptyPage(), ContentState.ERROR)
            }
            val page = HomeFeedPage(
                songs = feed.items.map { it.toSongDetail() },
                nextCursor = feed.nextCursor?.takeIf { it.isNotBlank() },
                hasMore = feed.hasMore,
                tabs = feed.tabs,
                currentTag = feed.currentTag,
            )
            HomeFeedOutcome(page, if (page.songs.isEmpty()) ContentState.EMPTY else ContentState.CONTENT)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Connection failures are reported apart from every other error.
            val status = if (AppError.fromThrowable(e) is AppError.NetworkError) ContentState.NETWORK_ERROR else ContentState.ERROR
            HomeFeedOutcome(emptyPage(), status)
        }
    }

    private fun emptyPage() = HomeFeedPage(songs = emptyList(), nextCursor = null, hasMore = false)

    private companion object {
        const val HOME_PAGE_SIZE = 20
    }
}
