/*
 * Holds the state behind a home screen as Compose state and loads it from the network: a home
 * request fills rank banners, tag banners, popular templates, recent playlists and the first song
 * page, and per-category pages are fetched, cached and paged on demand. `load` and
 * `selectCategory` each bump `requestVersion`, and every coroutine compares its captured value
 * after suspending, so results from a superseded request are dropped. Category pages are shared
 * through `loadJobs`, which holds lazy deferreds, and `cachedPages`, which holds finished pages,
 * so a prefetch and a later selection reuse one fetch. Cover images are requested in batches of up
 * to eight, keyed by the batch's start index, and are cancelled when the list they belong to is
 * replaced.
 */
package app.home2

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.AppServices
import app.image.ArtworkLoader
import app.image.RemoteImage
import app.image.RequestHandle
import app.share.result.Result2
import dialog.ErrorMapper
import dialog.LoadState
import community.PlaylistSongsPage
import feed.ContentState
import feed.HomeFeedPage
import feed.OperationsBanner
import feed.PopularTemplate
import feed.RankBanner
import feed.SongDetail
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * The controller is driven from the UI: call `load` first, then `selectCategory`,
 * `loadMoreExplore` and the cover-window methods as the user scrolls. All mutation happens in
 * coroutines on `scope`, and `fetchCategoryPage` can be swapped to feed category pages without the
 * repository.
 */
class HomeController(
    context: Context,
    private val scope: CoroutineScope,
    private val host: DefaultImageProvider,
    private val fetchCategoryPage: suspend (String?) -> Result2<HomeFeedPage> = { categoryId ->
        AppServices.playerRepository.loadHome(cursor = null, tag = categoryId).toResult()
        },
) {
    // Holds a second, separately paged song list, filled only by `prefetchNext` using `nextKey`,
    // `canLoadMore` and `exploreCategoryId`.
    val exploreItems = mutableStateListOf<Song>()

    // The recommendation feed's songs as HomeRecommendation maps them.
    val feedSongs = mutableStateListOf<Song>()

    // Set once the recommendation feed's first load has resolved.
    var isFeedLoaded by mutableStateOf(false)

    // The tag the recommendation feed was last loaded with.
    var errorMessage: String? = null
    val listState = LazyListState()

    // Bumped each time the screen becomes visible again
    var exposureRound by mutableStateOf(0); private set
    // Keeps the application context rather than the one passed in, so image requests do not hold
    // on to that context.
    private val appContext = context.applicationContext
    val recentPlaylists = mutableStateListOf<RecentPlaylist>()
    var playlists by mutableStateOf<List<RankBanner>>(emptyList())
    var tags by mutableStateOf<List<OperationsBanner>>(emptyList())
    var popularTemplates by mutableStateOf<List<PopularTemplate>>(emptyList())
    var selectedTagId by mutableStateOf<String?>(null)
    var rankItems by mutableStateOf<List<Song>>(emptyList())
    var items by mutableStateOf<List<Song>>(emptyList())
    var categoryIds by mutableStateOf<List<String>>(emptyList())
    var currentId by mutableStateOf<String?>(null)
    var loadState by mutableStateOf(LoadState.Loading)
    var contentState by mutableStateOf(LoadState.Loading)
    var moreState by mutableStateOf(LoadState.Loading)
    var exploreCategoryId by mutableStateOf<String?>(null)
    var loadingMore by mutableStateOf(false)
    // Set when the screen becomes visible (false to true) and cleared when it is hidden, so
    // `setActive` can spot each new visit.
    private var active = false
    // Set as soon as `load` starts, so a second plain `load` call is a no-op until `reload` or a
    // forced load.
    private var loaded = false
    var nextPageToken: String? = null
    var hasMore = false

    // Incremented per home/category request so stale results are dropped
    var requestVersion = 0L
        private set
    var playlistVersion = 0L
        private set
    var homeLoaded = false
    var scrollRestored = false
    var nextKey: String? = null
    var canLoadMore = false
    var preloading = false
    // Finished category pages keyed by `cacheKey`; the home page is stored under both the
    // requested and the returned tag.
    val cachedPages = mutableMapOf<String, HomeFeedPage>()
    // One lazy fetch per cache key. Entries stay after they complete, so a failed result is
    // returned again until the entry is removed.
    private val loadJobs = mutableMapOf<String, Deferred<Result2<HomeFeedPage>>>()
    // Songs per playlist id, trimmed to the ids named by the latest ranks and recent playlists.
    val categoryTitles = mutableMapOf<String, PlaylistSongsPage>()
    val pendingJobs = mutableListOf<Job>()
    private val playlistCovers = mutableMapOf<String, List<RequestHandle>>()
    // Cover request handles for `exploreItems`, keyed by the start index of each batch of up to
    // eight.
    private val songCovers = mutableMapOf<Int, List<RequestHandle>>()
    // Same as `songCovers`, but for `items`.
    private val itemCovers = mutableMapOf<Int, List<RequestHandle>>()
    private val recentCovers = mutableMapOf<Int, List<RequestHandle>>()
    private var exploreCovers: List<RequestHandle> = emptyList()
    private var popularCovers: List<RequestHandle> = emptyList()
    // Pixel size for a 50 dp square; at density 3.0 this gives 150 px.
    private val largeCoverSize: Int = (50 * appContext.resources.displayMetrics.density).roundToInt()
    private val smallCoverSize: Int = (160 * appContext.resources.displayMetrics.density).roundToInt()
    // Template ids recorded during the current visit; cleared each time the screen becomes active
    // again.
    private val templateIds = mutableSetOf<String>()

    // Turns a null category into the empty-string key, so the untagged home feed has its own cache
    // slot.
    private fun cacheKey(categoryId: String?): String = categoryId ?: ""

    // `id` is the song's position in its list, not the server id. The server id goes into
    // `songId`, and `userId` falls back to `authorId` when it is null.
    private fun SongDetail.toItem(index: Int): Song = Song(
        id = index,
        title = title,
        artist = authorNickname,
        sub = subtitle.orEmpty(),
        src = authorNickname,
        lyrics = emptyList(),
        coverUrl = coverUrl,
        audioUrl = audioUrl,
        songId = songId,
        durationMs = durationMs,
        liked = liked,
        likeCount = likeCount,
        commentCount = commentCount,
        prompt = styleShort,
        feedSubtitle = subtitle,
        userId = userId ?: authorId,
        ownerAvatarUrl = authorAvatarUrl,
        shareCount = shareCount,
        remixCount = remixCount,
        reuseCount = reuseCount,
        playCount = playCount,
    )

    // With `force`, all in-flight category fetches are cancelled and every cached page is dropped
    // before the new request starts, so nothing stale is served afterwards.
    fun load(force: Boolean = false) {
        if (loaded && !force) return
        if (force) {
            loadJobs.values.forEach { it.cancel() }
            loadJobs.clear()
            cachedPages.clear()
        }
        loaded = true
        // The loading state is shown only when nothing is on screen, so a reload keeps the old
        // content visible until the new data arrives.
        if (recentPlaylists.isEmpty() && playlists.isEmpty() && tags.isEmpty() && popularTemplates.isEmpty() && items.isEmpty()) {
            contentState = LoadState.Loading; loadState = LoadState.Loading
        }
        loadingMore = false
        val requestId = ++requestVersion
        scope.launch {
            try {
                val content = HomeSections.load(AppServices.httpClient, "HOME", limit = 20, categoryId = currentId)
                // If `load` or `selectCategory` ran again while this request was suspended, it
                // returns here. The `finally` block also skips marking the home screen as loaded.
                if (requestId != requestVersion) return@launch
                recentPlaylists.clear()
                recentPlaylists.addAll(content.recentPlaylists)
                // Ranks with no preview songs are hidden.
                playlists = content.ranks.filterNot { it.previewSongs.isEmpty() }
                tags = content.banners
                popularTemplates = content.popularTemplates
                // Only templates with both a non-blank id and a non-blank cover are passed on; if
                // an id repeats, the last cover wins in `toMap`.
                AppServices.templateCoverCache.addCovers(
                    content.popularTemplates
                        .mapNotNull { item ->
                            val id = item.templateBizId?.takeIf { it.isNotBlank() }
                            val cover = item.coverUrl?.takeIf { it.isNotBlank() }
                            if (id != null && cover != null) {
                                id to cover
                            } else {
                                null
                            }
                        }
                        .toMap()
                )
                // Keep the selected tag if it still exists, else fall back to the first one
                val selected = selectedTagId
                selectedTagId = selected?.takeIf { id -> content.banners.any { it.id == id } }
                    ?: content.banners.firstOrNull()?.id
                // The same song can appear in several ranks, so preview songs are deduped by id
                // before they are numbered 0, 1, 2 and so on.
                val deduped = content.ranks.flatMap { it.previewSongs }.distinctBy { it.id }
                rankItems = deduped.mapIndexed { index, song -> song.toItem(index) }
                host.preload(deduped)
                val page = content.page
                // An error page is shown but not cached, so the next selection of that category
                // fetches it again.
                val isValidPage = content.playlistState !in setOf(ContentState.NETWORK_ERROR, ContentState.ERROR)
                if (isValidPage) {
                    cachedPages[cacheKey(currentId)] = page
                    // Storing the page under both keys means that when `currentId` is null and the
                    // server answers with tag "pop", later selections of either null or "pop" hit
                    // the cache.
                    cachedPages[cacheKey(page.currentTag)] = page
                }
                items = page.songs.mapIndexed { index, song -> song.toItem(index) }
                nextPageToken = page.nextCursor
                // More pages are offered only when the server says so and also returns a non-blank
                // cursor.
                hasMore = page.hasMore && page.nextCursor.isNullOrBlank().not()
                categoryIds = TabMerger.mergeTabs(categoryIds, page.tabs, true)
                currentId = page.currentTag
                host.preload(page.songs)
                // Every cover batch is cancelled first, then the recent, explore and popular
                // covers are requested again from the new data, and the first item batch is
                // loaded.
                clearCovers()
                rebuildCovers()
                loadFirstItemCovers()
                loadState = DraftActionMapper.toLoadState(content.playlistState)
                contentState = DraftActionMapper.toLoadState(content.playlistError)
                applySongs(content.ranks, content.recentPlaylists)
                // Runs after `currentId` takes the server's tag, so the page just shown is not
                // fetched again.
                prefetchRelated(currentId)
            } finally {
                // Runs even when the request throws, but only the latest request marks the home as
                // loaded and notifies `host`.
                if (requestId == requestVersion) {
                    homeLoaded = true
                    host.onHomeLoaded()
                }
            }
        }
    }

    fun reload() {
        // Clears `loaded` and shows the loading state, then forces a fresh load; this also drops
        // all cached category pages.
        loaded = false
        contentState = LoadState.Loading
        load(force = true)
    }

    fun onTagSelected(tagId: String) {
        // Tag ids that are not among the current banners are ignored.
        if (tags.any { it.id == tagId }) selectedTagId = tagId
    }

    // A blank id is treated as null, meaning the untagged home feed.
    fun selectCategory(categoryId: String?) {
        val target = categoryId?.takeIf { it.isNotBlank() }
        // Reselecting the current category is a no-op while it is loading or already showing
        // content or an empty result.
        if (target == currentId && loadState in setOf(LoadState.Content, LoadState.Empty, LoadState.Loading)) return
        if (target == currentId && loadState in setOf(LoadState.Error, LoadState.NetworkError)) {
            // After an error, the stored deferred would hand back the same failure, so it is
            // removed here and `loadCategory` starts a fresh fetch.
            loadJobs.remove(cacheKey(target))?.cancel()
        }
        val requestId = ++requestVersion
        currentId = target
        nextPageToken = null
        hasMore = false
        loadingMore = false
        // A cached page is applied at once and the request ends without suspending. Otherwise the
        // list is emptied and the loading state is shown while the fetch runs.
        val cached = cachedPages[cacheKey(target)]
        if (cached != null) {
            applyPage(cached, target)
            return
        }
        items = emptyList()
        clearCovers()
        loadState = LoadState.Loading
        scope.launch {
            when (val result = loadCategory(target).await()) {
                is Result2.Success -> {
                    if (requestId != requestVersion) return@launch
                    // `loadCategory` may have cached the page already, so the existing entry is
                    // kept and `result.value` is only a fallback.
                    val page = cachedPages.getOrPut(cacheKey(target)) { result.value }
                    applyPage(page, target)
                }
                is Result2.Failure -> {
                    if (requestId == requestVersion) loadState = ErrorMapper.toLoadState(result.error)
                }
            }
        }
    }

    // With a null category, `currentId` takes the tag the server returned. An empty song list
    // shows the empty state instead of content.
    private fun applyPage(page: HomeFeedPage, categoryId: String?) {
        items = page.songs.mapIndexed { index, song -> song.toItem(index) }
        nextPageToken = page.nextCursor
        hasMore = page.hasMore && page.nextCursor.isNullOrBlank().not()
        categoryIds = TabMerger.mergeTabs(categoryIds, page.tabs, false)
        currentId = categoryId ?: page.currentTag
        host.preload(page.songs)
        clearCovers()
        loadFirstItemCovers()
        loadState = if (page.songs.isEmpty()) LoadState.Empty else LoadState.Content
    }

    fun loadMoreExplore() {
        // Runs only when a non-blank cursor exists, more pages are reported and no page is in
        // flight.
        val token = nextPageToken ?: return
        if (hasMore.not() || loadingMore || token.isBlank()) return
        // The version is read but not bumped, so a later `load` or `selectCategory` makes this
        // result stale without cancelling it.
        val requestId = requestVersion
        val categoryId = currentId
        loadingMore = true
        scope.launch {
            when (val result = AppServices.playerRepository.loadHome(cursor = token, tag = categoryId).toResult()) {
                is Result2.Success -> {
                    if (requestId != requestVersion || categoryId != currentId) return@launch
                    val page = result.value
                    // The appended songs are merged into the cached page only when one exists, so
                    // a later reselection shows the longer list.
                    val cached = cachedPages[cacheKey(categoryId)]
                    if (cached != null) {
                        cachedPages[cacheKey(categoryId)] =
                            page.copy(songs = (cached.songs + page.songs).distinctBy { it.id })
                    }
                    nextPageToken = page.nextCursor
                    hasMore = page.hasMore && page.nextCursor.isNullOrBlank().not()
                    // Songs whose id already appears as a `songId` in `items` are skipped. New
                    // entries are numbered on from the current size: with 20 items, they get ids
                    // 20, 21 and so on.
                    val existingMediaIds = items.mapNotNullTo(LinkedHashSet()) { it.songId }
                    val newSongs = page.songs.filter { it.id !in existingMediaIds }
                    val baseIdx = items.size
                    val newItems = newSongs.mapIndexed { index, song -> song.toItem(index + baseIdx) }
                    items = items + newItems
                    host.preload(newSongs)
                    // The batch holding the last old item may have loaded fewer than eight covers.
                    // Releasing it lets `loadItemsAround` request it again with the new items
                    // included; the `containsKey` guard would otherwise keep the short batch.
                    releaseItemCovers(max(0, baseIdx - 1))
                    // Passing this method as the callback lets the window check request the next
                    // page right away if the list is still near its end.
                    loadItemsAround(max(0, baseIdx - 1), ::loadMoreExplore)
                }
                is Result2.Failure -> {
                    if (requestId == requestVersion && categoryId == currentId) {
                        host.onLoadMoreFailed()
                    }
                }
            }
            // If the request went stale, the newer `load` or `selectCategory` has already reset
            // `loadingMore`.
            if (requestId == requestVersion && categoryId == currentId) {
                loadingMore = false
            }
        }
    }

    // Pages `exploreItems` using the explore fields. Unlike `loadMoreExplore`, it has no version
    // check, so a result is applied even if the category changed meanwhile.
    fun prefetchNext() {
        val key = nextKey ?: return
        if (canLoadMore.not() || preloading || key.isBlank()) return
        preloading = true
        scope.launch {
            val page = AppServices.playerRepository.loadHome(cursor = key, tag = exploreCategoryId).page
            preloading = false
            nextKey = page.nextCursor
            canLoadMore = page.hasMore && page.nextCursor.isNullOrBlank().not()
            val existingIds = exploreItems.mapNotNullTo(LinkedHashSet()) { it.songId }
            val newSongs = page.songs.filter { it.id !in existingIds }
            // When every returned song is already present, the list, covers and `host` are left
            // untouched; only the cursor advances.
            if (newSongs.isEmpty()) return@launch
            val baseIdx = exploreItems.size
            val newItems = newSongs.mapIndexed { index, song -> song.toItem(index + baseIdx) }
            exploreItems.addAll(newItems)
            releaseSongCovers(max(0, baseIdx - 1))
            loadSongCoversAround(exploreItems, max(0, baseIdx - 1))
            host.preload(newSongs)
            host.onItemsAppended(newItems)
        }
    }

    // Replaces any earlier cover requests for this playlist with requests for its first eight
    // songs, at `largeCoverSize`.
    fun cacheSongs(id: String?, songs: List<SongDetail>) {
        val key = id ?: ""
        playlistCovers.remove(key)?.forEach { it.cancel() }
        val images = songs.take(8).mapNotNull { RemoteImage.create("cover", it.id, it.coverUrl) }
        playlistCovers[key] = ArtworkLoader.loadImages(appContext, images, largeCoverSize, largeCoverSize)
    }

    // Returns true only the first time an id is added during the current visit.
    fun addTemplateId(templateId: String) = templateIds.add(templateId)

    // Cancels every cover request this controller holds: playlist, explore-list and home-list
    // covers.
    fun clearAll() {
        playlistCovers.values.flatten().forEach { it.cancel() }
        playlistCovers.clear()
        clearExploreCovers()
        clearCovers()
    }

    fun releaseItemCovers(index: Int) {
        // Maps any index to its batch start with `QueueIndexMath.pageStart`, so any row of a batch
        // can release it.
        itemCovers.remove(QueueIndexMath.pageStart(index))?.forEach { it.cancel() }
    }

    fun releaseSongCovers(index: Int) {
        songCovers.remove(QueueIndexMath.pageStart(index))?.forEach { it.cancel() }
    }

    // The index is clamped into range, then covers for its batch and the next one are requested;
    // `onLoadMore` runs only when `QueueIndexMath.shouldLoadMore` says the position is near the
    // end.
    fun loadItemsAround(index: Int, onLoadMore: () -> Unit) {
        if (items.isEmpty()) return
        val target = index.coerceIn(items.indices)
        loadItemCoversAt(QueueIndexMath.pageStart(target))
        val next = QueueIndexMath.nextPageStart(target)
        if (next != null) loadItemCoversAt(next)
        if (QueueIndexMath.shouldLoadMore(target, items.size)) onLoadMore()
    }

    // Same window logic as `loadItemsAround`, for any song list, but tracked in `songCovers` and
    // without a load-more callback.
    fun loadSongCoversAround(songs: List<Song>, index: Int) {
        if (songs.isEmpty()) return
        val target = index.coerceIn(songs.indices)
        loadSongCoversAt(songs, QueueIndexMath.pageStart(target))
        val next = QueueIndexMath.nextPageStart(target)
        if (next != null) loadSongCoversAt(songs, next)
    }

    fun setActive(value: Boolean) {
        // Only the hidden-to-visible transition bumps `exposureRound` and resets the recorded
        // template ids; repeated `true` calls change nothing.
        if (value && active.not()) {
            templateIds.clear()
            exposureRound = exposureRound + 1
        }
        active = value
    }

    fun prefetchRelated(categoryId: String?) {
        // Blank tab ids become null, meaning the home key. The current category and any already
        // cached ones are skipped, and the rest are started in the background.
        categoryIds
            .map { it.ifBlank { null } }
            .filterNot { it == categoryId }
            .filterNot { cachedPages.containsKey(cacheKey(it)) }
            .forEach { id ->
                loadCategory(id).start()
            }
    }

    // Returns the shared lazy fetch for a key and creates it only if none exists. Awaiting it in
    // `selectCategory` or starting it in `prefetchRelated` triggers the request.
    private fun loadCategory(categoryId: String?): Deferred<Result2<HomeFeedPage>> = loadJobs.getOrPut(cacheKey(categoryId)) {
        scope.async(start = CoroutineStart.LAZY) {
            val result = fetchCategoryPage(categoryId)
            // If the job was cancelled while fetching, by a forced load or an error retry, it
            // stops here and writes nothing to the cache.
            coroutineContext.ensureActive()
            if (result is Result2.Success) {
                // An existing cached page wins, so a page already extended by `loadMoreExplore` is
                // not overwritten.
                val page = cachedPages.getOrPut(cacheKey(categoryId)) { result.value }
                cacheSongs(categoryId, page.songs)
                host.preload(page.songs)
            }
            result
        }
    }

    // Non-blank ids from rank `refId`s and recent playlists are deduped, and cached titles for
    // other ids are dropped. The previous batch of fetches is cancelled before a new one starts.
    private fun applySongs(ranks: List<RankBanner>, recent: List<RecentPlaylist>) {
        val playlistIds = buildList {
            ranks.forEach { rank -> rank.refId?.takeIf { id -> id.isNotBlank() }?.let { add(it) } }
            recent.forEach { item -> item.id.takeIf { id -> id.isNotBlank() }?.let { add(it) } }
        }
        val ids = playlistIds.distinct()
        categoryTitles.keys.retainAll(ids.toSet())
        pendingJobs.forEach { it.cancel() }
        pendingJobs.clear()
        // `playlistVersion` makes results from an earlier batch that still finish get ignored.
        // Failed fetches are ignored too.
        val requestId = ++playlistVersion
        ids.forEach { playlistId ->
            pendingJobs += scope.launch {
                when (val result = AppServices.playlistRepository.getAllPlaylistSongs(playlistId)) {
                    is Result2.Success -> {
                        if (requestId == playlistVersion) {
                            categoryTitles[playlistId] = result.value
                            host.onPlaylistLoaded(result.value.items)
                        }
                    }
                    is Result2.Failure -> Unit
                }
            }
        }
    }

    // The recent batch starts at 0. Explore covers take up to three preview songs per rank, twelve
    // in total; popular templates load at `smallCoverSize`, keyed by `slotId`.
    fun rebuildCovers() {
        recentCovers.values.flatten().forEach { it.cancel() }
        recentCovers.clear()
        loadRecentCoversAt(0)
        exploreCovers.forEach { it.cancel() }
        exploreCovers = ArtworkLoader.loadImages(
            appContext,
            playlists
                .flatMap { it.previewSongs.take(3) }
                .take(12)
                .mapNotNull { RemoteImage.create("cover", it.id, it.coverUrl) },
        )
        popularCovers.forEach { it.cancel() }
        popularCovers = ArtworkLoader.loadImages(
            appContext,
            popularTemplates.mapNotNull { template ->
                RemoteImage.create("popular-template", template.slotId, template.coverUrl)
            },
            smallCoverSize,
            smallCoverSize,
        )
    }

    fun loadFirstItemCovers() {
        loadItemCoversAt(0)
    }

    private fun loadItemCoversAt(index: Int) {
        // Skips indices outside `items` and batches that already exist. When no image can be
        // built, nothing is stored, so a later call tries again.
        if (index !in items.indices || itemCovers.containsKey(index)) return
        val images = items
            .drop(index)
            .take(8)
            .mapNotNull { item -> RemoteImage.create("cover", item.songId ?: "", item.coverUrl) }
        if (images.isNotEmpty()) {
            itemCovers[index] = ArtworkLoader.loadImages(appContext, images, largeCoverSize, largeCoverSize)
        }
    }

    private fun loadSongCoversAt(songs: List<Song>, index: Int) {
        if (index !in songs.indices || songCovers.containsKey(index)) return
        val images = songs
            .drop(index)
            .take(8)
            .mapNotNull { item -> RemoteImage.create("cover", item.songId ?: "", item.coverUrl) }
        if (images.isNotEmpty()) {
            // Unlike item batches, these requests pass no size.
            songCovers[index] = ArtworkLoader.loadImages(appContext, images)
        }
    }

    private fun loadRecentCoversAt(index: Int) {
        if (index !in recentPlaylists.indices || recentCovers.containsKey(index)) return
        val images = recentPlaylists
            .drop(index)
            .take(8)
            .mapNotNull { item -> RemoteImage.create("cover", item.id, item.coverUrl) }
        if (images.isNotEmpty()) {
            recentCovers[index] = ArtworkLoader.loadImages(appContext, images)
        }
    }

    // Does not touch `songCovers` or `playlistCovers`; `clearExploreCovers` and `clearAll` release
    // those.
    fun clearCovers() {
        itemCovers.values.flatten().forEach { it.cancel() }
        itemCovers.clear()
        recentCovers.values.flatten().forEach { it.cancel() }
        recentCovers.clear()
        exploreCovers.forEach { it.cancel() }
        exploreCovers = emptyList()
        popularCovers.forEach { it.cancel() }
        popularCovers = emptyList()
    }

    fun clearExploreCovers() {
        songCovers.values.flatten().forEach { it.cancel() }
        songCovers.clear()
    }
}
