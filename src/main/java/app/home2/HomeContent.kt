package app.home2

import feed.ContentState
import feed.HomeFeedPage
import feed.OperationsBanner
import feed.PopularTemplate
import feed.RankBanner

/**
 * The home explore page from one section response: the section slots shown above the song list
 * and the list's first page. [playlistState] is the status of the page, [playlistError] the status
 * of the whole response (CONTENT when any part has content).
 */
data class HomeContent(
    val recentPlaylists: List<RecentPlaylist>,
    val ranks: List<RankBanner>,
    val banners: List<OperationsBanner>,
    val popularTemplates: List<PopularTemplate>,
    val page: HomeFeedPage,
    val playlistState: ContentState,
    val playlistError: ContentState,
)
