/*
 * Keeps the home music feed state in a StateFlow and fills it with paged loads from a
 * HomeFeedSource, grouped by category tag. startSearch loads the first page, loadMore appends the
 * next page through the stored cursor, and selectTemplate reuses a cached page for a tag when one
 * exists. A shared loadCounter acts as a request generation, so a load drops its result if the
 * counter changed while it ran. Each state and each cached page passes through filterContent
 * before it is stored.
 */
package feed

import app.coroutines.CoroutineDispatchers
import app.coroutines.DefaultDispatchers
import app.share.result.ActiveUserRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MusicFeedViewModel internal constructor(
    private val source: HomeFeedSource,
    dispatchers: CoroutineDispatchers,
    private val contentFilter: ActiveUserRegistry,
) {
    /**
     * Wraps FeedRepository.loadHome as a HomeFeedSource, uses DefaultDispatchers and takes the
     * filter registry from the repository.
     */
    constructor(repository: FeedRepository) : this(
        object : HomeFeedSource {
            override suspend fun load(cursor: String?, tag: String?): HomeFeedOutcome =
                repository.loadHome(cursor = cursor, tag = tag)
        },
        DefaultDispatchers,
        contentFilter = repository.contentFilter,
    )

    /**
     * SupervisorJob keeps one failed load from cancelling its sibling coroutines, including the
     * collector started in init.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.main)
    private val _uiState = MutableStateFlow(HitMusicState())
    val uiState: StateFlow<HitMusicState> = _uiState.asStateFlow()

    private var currentJob: Job? = null
    /**
     * startSearch, a selectTemplate cache hit and cancelPending increment this; loadMore only
     * reads it, so a newer search discards a pending append.
     */
    private var loadCounter: Int = 0
    /**
     * Holds the last state for each category tag, already filtered. startSearch and loadMore write
     * it and selectTemplate reads it.
     */
    private val cachedPages = mutableMapOf<String, HitMusicState>()

    /**
     * Removes each song whose primaryKey, or fallbackKey when that is null, the registry reports
     * as active, and leaves all other fields unchanged.
     */
    private fun filterContent(state: HitMusicState): HitMusicState {
        val filtered = state.songs.filter { song ->
            val key = song.primaryKey() ?: song.fallbackKey()
            !contentFilter.isActiveUser(key)
        }
        return state.copy(songs = filtered)
    }

    init {
        scope.launch {
            contentFilter.getUserIds().collect { userIds ->
                // 立即过滤当前状态 + 所有缓存页，不等网络请求
                _uiState.value = filterContent(_uiState.value)
                // Loops over a copy of the keys so that writing back into the map does not disturb
                // the iteration.
                for (key in cachedPages.keys.toList()) {
                    cachedPages[key]?.let { cachedPages[key] = filterContent(it) }
                }
                // 如果过滤后列表空了，后台加载更多
                if (_uiState.value.songs.isEmpty() && _uiState.value.hasMore) {
                    // loadMore returns early by itself while a load is running or when no cursor
                    // is stored.
                    loadMore()
                }
            }
        }
    }

    fun startSearch(tag: String?) {
        currentJob?.cancel()
        val requestId = ++loadCounter
        // Resets every field except the category tabs, so old songs, cursor and status are cleared
        // while the first page loads.
        _uiState.value = HitMusicState(
            categories = _uiState.value.categories,
            selectedCategory = tag,
            isLoading = true,
        )
        currentJob = scope.launch {
            val outcome = source.load(cursor = null, tag = tag)
            // Stale response: a later search, cache hit or cancelPending happened while this load
            // was suspended.
            if (requestId != loadCounter) return@launch
            val page = outcome.page
            val current = _uiState.value
            val next = current.copy(
                songs = page.songs.distinctBy { it.id },
                categories = page.tabs.ifEmpty { current.categories },
                selectedCategory = tag ?: page.currentTag,
                status = outcome.status,
                isLoading = false,
                nextCursor = page.nextCursor,
                hasMore = page.hasMore && !page.nextCursor.isNullOrBlank(),
            )
            _uiState.value = filterContent(next)
            // 缓存结果（已过滤）
            next.selectedCategory?.let { cachedPages[it] = filterContent(next) }
        }
    }

    fun loadMore() {
        val current = _uiState.value
        // Prevents overlapping loads. hasMore is already false whenever the cursor is blank.
        if (current.isLoading || current.isLoadingMore || !current.hasMore) return
        val cursor = current.nextCursor ?: return
        // Reads the counter without incrementing it, so a startSearch that begins during this
        // append still makes the append drop its result.
        val requestId = loadCounter
        _uiState.value = current.copy(isLoadingMore = true, loadMoreFailed = false)
        currentJob = scope.launch {
            val outcome = source.load(cursor = cursor, tag = current.selectedCategory)
            if (requestId != loadCounter) return@launch
            // Only CONTENT and EMPTY count as success. Any other status keeps the existing songs
            // and sets loadMoreFailed.
            val next = if (outcome.status == ContentState.CONTENT || outcome.status == ContentState.EMPTY) {
                val page = outcome.page
                current.copy(
                    songs = (current.songs + page.songs).distinctBy { it.id },
                    isLoadingMore = false,
                    loadMoreFailed = false,
                    nextCursor = page.nextCursor,
                    hasMore = page.hasMore && !page.nextCursor.isNullOrBlank() && page.nextCursor != cursor,
                )
            } else {
                current.copy(isLoadingMore = false, loadMoreFailed = true)
            }
            _uiState.value = filterContent(next)
            // 更新缓存（已过滤）
            next.selectedCategory?.let { cachedPages[it] = filterContent(next) }
        }
    }

    fun cancelPending() {
        // The bump discards results from loads still running. scope.cancel then stops the
        // collector and all loads, and this scope launches nothing afterwards.
        loadCounter++
        scope.cancel()
    }

    fun refresh() {
        startSearch(_uiState.value.selectedCategory)
    }

    fun selectTemplate(tag: String?) {
        // 相同 tag 且已有结果 → 直接返回，避免重复加载
        val current = _uiState.value
        // Same tag plus a running load or a known status counts as already shown. A selected tag
        // with no status that is not loading still gets loaded.
        if (current.selectedCategory == tag && (current.isLoading || current.status != null)) {
            return
        }
        tag?.let { cached ->
            cachedPages[cached]?.let { page ->
                // 取消进行中的请求，保留缓存（已过滤）
                currentJob?.cancel()
                loadCounter++  // bump so in-flight callbacks are ignored
                val filtered = filterContent(page)
                // Keeps the current tabs, or the tabs saved with the page when the current list is
                // empty.
                _uiState.value = filtered.copy(
                    categories = current.categories.ifEmpty { page.categories },
                )
                return
            }
        }
        startSearch(tag)
    }
}
