package app.home2

import app.share.result.AppError
import app.share.result.Result2
import feed.ContentState
import feed.HomeFeedOutcome
import feed.HomeFeedPage
import feed.SectionEnvelope
import feed.SlotView
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import kotlinx.coroutines.CancellationException

/**
 * Loads a feed section with its slots. Slots become operations banners (ACTIVITY), popular
 * templates (MUSIC_TEMPLATE), recent playlists ([RECENT_PLAYLIST_MODULE]) or else rank banners.
 * Failures come back as empty content with an error status instead of being thrown.
 */
internal object HomeSections {
    // The module type of recent-playlist slots.
    private const val RECENT_PLAYLIST_MODULE = "RECENT_PLAYLIST"

    suspend fun load(client: HttpClient, section: String, limit: Int, categoryId: String?): HomeContent {
        return try {
            val envelope = client.get("api/v1/feed/sections/$section") {
                parameter("limit", limit)
                // A null or blank category sends no tag, which asks for all.
                categoryId?.takeIf { it.isNotBlank() }?.let { parameter("tag", it) }
            }.body<SectionEnvelope>()
            val data = envelope.data
            if (!envelope.success || data == null) {
                return failed(ContentState.ERROR)
            }
            val feed = data.feed
            val page = if (feed == null) {
                emptyPage()
            } else {
                HomeFeedPage(
                    songs = feed.items.map { it.toSongDetail() },
                    nextCursor = feed.nextCursor?.takeIf { it.isNotBlank() },
                    hasMore = feed.hasMore,
                    tabs = feed.tabs,
                    currentTag = feed.currentTag,
                )
            }
            val slots = data.slots.sortedBy(SlotView::sortOrder)
            val banners = slots.mapNotNull { it.buildActivityItem() }
            val templates = slots.mapNotNull { it.buildTemplateItem() }
            val recent = slots
                .filter { it.moduleType == RECENT_PLAYLIST_MODULE }
                .mapNotNull { slot ->
                    // A recent playlist needs the id of the playlist it opens.
                    val id = slot.refId?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    RecentPlaylist(id = id, title = slot.title, coverUrl = slot.coverUrl?.takeIf { it.isNotBlank() })
                }
            val ranks = slots
                .filter { it.moduleType !in setOf("ACTIVITY", "MUSIC_TEMPLATE", RECENT_PLAYLIST_MODULE) }
                .map { it.buildSectionItem() }
            val pageState = if (page.songs.isEmpty()) ContentState.EMPTY else ContentState.CONTENT
            val anyContent = pageState == ContentState.CONTENT ||
                banners.isNotEmpty() || templates.isNotEmpty() || recent.isNotEmpty() || ranks.isNotEmpty()
            HomeContent(
                recentPlaylists = recent,
                ranks = ranks,
                banners = banners,
                popularTemplates = templates,
                page = page,
                playlistState = pageState,
                playlistError = if (anyContent) ContentState.CONTENT else ContentState.EMPTY,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Connection failures are reported apart from every other error.
            failed(if (AppError.fromThrowable(e) is AppError.NetworkError) ContentState.NETWORK_ERROR else ContentState.ERROR)
        }
    }

    private fun failed(status: ContentState) = HomeContent(
        recentPlaylists = emptyList(),
        ranks = emptyList(),
        banners = emptyList(),
        popularTemplates = emptyList(),
        page = emptyPage(),
        playlistState = status,
        playlistError = status,
    )

    private fun emptyPage() = HomeFeedPage(songs = emptyList(), nextCursor = null, hasMore = false)
}

/** A page with CONTENT or EMPTY status succeeds; an error status becomes a failure of that kind. */
internal fun HomeFeedOutcome.toResult(): Result2<HomeFeedPage> = when (status) {
    ContentState.CONTENT, ContentState.EMPTY -> Result2.Success(page)
    ContentState.NETWORK_ERROR -> Result2.Failure(AppError.NetworkError("Feed section request failed"))
    ContentState.ERROR -> Result2.Failure(AppError.UnknownError("Feed section request failed"))
}
