/*
 * Loads the profile header and four profile tabs (Works, Published, Collected, Liked), writing
 * results into the shared ProfileState and pushing lists to the ProfileHost. Each tab has a
 * first-page loader and a next-page loader, and both run through launchTabJob, which records one
 * Job per tab in loadJobs so that cancelTabs can stop it. state.pendingIds marks tabs that need a
 * forced reload. removeTab consumes a mark, and every first-page loader calls removeTab when it
 * ends, then re-adds its own mark if it failed. Per-tab flags read by hasTabData let toggleTab and
 * refreshTab skip reloads that are not forced.
 */
package app.download

import app.AppServices
import app.profile.MySong
import app.share.result.AppError
import app.share.result.Result2
import community.PlaylistSong
import dialog.ErrorMapper
import dialog.LoadState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import music.create.MyGeneration

/** Loads and pages the profile screen's tabs and keeps track of their running load jobs. */
class ProfileController(
    private val scope: CoroutineScope,
    val state: ProfileState,
    private val host: ProfileHost,
) {
    /**
     * Holds at most one Job per tab. A later launch for the same tab overwrites the entry without
     * cancelling the earlier job. Entries are removed by cancelTabs, by loadPublished, or by the
     * job's own finally block.
     */
    private val loadJobs = mutableMapOf<ProfileTab, Job>()


    /** Marks [tab] as pending and retries it right away if the host is active and [tab] is the current tab. */
fun pushTab(tab: ProfileTab) {
        state.pendingIds += tab
        // removeTab() defaults to state.tab, which equals tab here, so this consumes the mark just
        // added. When the host is inactive, the mark stays until a later removeTab or toggleTab.
        if (host.isActive() && state.tab == tab) removeTab()
    }

    /** Resets to the music Works tab and increments [state.updateTicks]. */
fun resetToHome(): Boolean {
        state.category = ContentKind.Music
        state.tab = ProfileTab.Works
        state.currentSongId = null
        state.updateTicks++
        state.loading = true
        // The host is told about the reset before any load starts.
        host.notifyChanged()
        // state.tab is already Works, so when the host is active this reaches removeTab and
        // loadWorks(reset = true).
        pushTab(ProfileTab.Works)
        return true
    }

    /** Force-reloads [tab] if it is pending and not already loading. */
fun removeTab(tab: ProfileTab = state.tab) {
        // Order matters here. While the tab is loading, the || short-circuits, so the pending mark
        // is kept rather than consumed. remove returns false when the tab was not pending.
        if (state.isLoadingTab(tab) || !state.pendingIds.remove(tab)) return
        // reset = true makes the first-page loaders put the fresh page ahead of the items already
        // held instead of replacing them.
        refreshTab(true, true, tab)
    }

    /** Loads the profile info of the current account. */
fun loadUserInfo() {
        val accountId = host.getAccountId()
        // With no account, nothing is requested and state is left unchanged.
        if (accountId.isEmpty()) return
        // The state switches to accountId before the fetch. A failed fetch is ignored and leaves
        // this switch in place.
        state.loadAccount(accountId)
        scope.launch {
            when (val result = AppServices.feedRepository.fetchProfile(accountId)) {
                is Result2.Success -> {
                    // The account may change while the request runs, and a result for the old
                    // account is dropped.
                    if (host.getAccountId() != accountId) return@launch
                    host.setUserInfo(result.value.nickname, result.value.avatarUrl)
                    state.applyProfileStats(result.value)
                }
                is Result2.Failure -> Unit
            }
        }
    }

    /** Reloads the profile info and force-reloads the current tab. */
fun refreshAll() {
        loadUserInfo()
        host.clearCache()
        // reset = false means the current tab's list is replaced by the first page rather than
        // merged.
        refreshTab(force = true, reset = false, tab = state.tab)
        if (state.tab == ProfileTab.Works) host.resetScroll()
    }

    /** Re-loads the works tab. */
fun reloadWorks() = loadWorks(reset = false)

    /** Re-loads the currently active tab. */
fun reloadCurrentTab() {
        when (state.tab) {
            // loadWorks has no force check, so this reloads even when state.ready is already set.
            // It returns only while a Works load is running.
            ProfileTab.Works -> reloadWorks()
            ProfileTab.Published -> loadPublished(true, reset = false)
            ProfileTab.Collected -> loadCollected(true, reset = false)
            ProfileTab.Liked -> loadLiked(true, reset = false)
        }
    }

    /** Switches to [tab], carrying the list scroll position over, and loads it if needed. */
fun scrollToTab(tab: ProfileTab) {
        // The category is forced to Music even when the tab does not change.
        if (state.category != ContentKind.Music) state.category = ContentKind.Music
        if (state.tab == tab) return
        val sourceState = state.listStateFor()
        val targetState = state.listStateFor(tab = tab)
        when {
            // When the source list is at its top, the target is aligned to the same offset of item
            // 0, so the header sits at the same place.
            sourceState.firstVisibleItemIndex == 0 -> targetState.requestScrollToItem(0, sourceState.firstVisibleItemScrollOffset)
            // Otherwise the source has scrolled past item 0. A target still at the top is moved to
            // item 1, e.g. source index 3 and target index 0 gives target item 1, offset 0. A
            // target already scrolled keeps its own position.
            targetState.firstVisibleItemIndex == 0 -> targetState.requestScrollToItem(1, 0)
        }
        state.tab = tab
        // toggleTab runs after state.tab is set, because its defaults read state.tab.
        toggleTab()
    }

    /** Cancels running loads for [tabs] (default: all tabs), marks the cancelled ones as pending and clears their loading flags. */
fun cancelTabs(tabs: Set<ProfileTab> = ProfileTab.entries.toSet()) {
        // Only tabs that had a registered job are re-marked pending. Loading flags are cleared for
        // every tab in the set, because a job cancelled before its own flag resets never clears
        // them itself.
        tabs.forEach { tab ->
            loadJobs.remove(tab)?.let { job ->
                job.cancel()
                // The entry is already gone from loadJobs, so the cancelled job's finally block
                // leaves loadJobs unchanged.
                state.pendingIds += tab
            }
            when (tab) {
                ProfileTab.Works -> {
                    state.loadingWorks = false
                    state.loadingMoreWorks = false
                }
                ProfileTab.Published -> {
                    state.loadingPublished = false
                    state.loadingMorePublished = false
                }
                ProfileTab.Collected -> {
                    state.loadingCollected = false
                    state.loadingMoreCollected = false
                }
                ProfileTab.Liked -> {
                    state.loadingLiked = false
                    state.loadingMoreLiked = false
                }
            }
        }
    }

    /**
     * Negative counts show as "0". The 999_500 and 999_500_000 thresholds move values that would
     * round up to 1000 of the smaller unit into the next unit, e.g. 999_500 gives 0.9995M, which
     * becomes 10 tenths and prints as "1M", not "1000K". Values from 1_000 up to 999_499 use K,
     * e.g. 15_400 gives "15K".
     */
    fun formatCount(count: Int): String {
        val value = count.coerceAtLeast(0)
        return when {
            value >= 999_500_000 -> formatCompact(value, 1_000_000_000, "B")
            value >= 999_500 -> formatCompact(value, 1_000_000, "M")
            value >= 1_000 -> formatCompact(value, 1_000, "K")
            else -> value.toString()
        }
    }

    /** Formats [value] in units of [unit], with one decimal below ten units. */
    private fun formatCompact(value: Int, unit: Int, suffix: String): String {
        // Math.rint rounds halves to the even neighbour, e.g. 1_250 gives 1.25, then 12 tenths,
        // then "1.2K".
        val scaled = value.toDouble() / unit
        val number = if (scaled >= 10.0) {
            Math.rint(scaled).toInt().toString()
        } else {
            // Rounding to tenths once handles carry-over, e.g. 9.96 gives 100 tenths, which prints
            // as "10", not "9.10".
            val tenths = Math.rint(scaled * 10).toInt()
            val fractionalPart = tenths % 10
            val wholePart = tenths / 10
            if (fractionalPart == 0) wholePart.toString() else "$wholePart.$fractionalPart"
        }
        return number + suffix
    }

    /** Loads [tab] if needed; force-reloads it when it was already loaded, otherwise clears its pending mark. */
fun toggleTab(tab: ProfileTab = state.tab) {
        // This is read before refreshTab, because refreshTab sets the same flag.
        val queueHistory = hasTabData(tab)
        refreshTab(false, false, tab)
        // If the tab already had data, refreshTab did nothing and a pending mark now forces a
        // reload. Otherwise the load just started serves the mark, so the mark is dropped.
        if (queueHistory) removeTab(tab) else state.pendingIds -= tab
    }

    /** Loads the next page for the active tab. */
fun loadCurrentTab() = when (state.tab) {
        // Each next-page loader checks its own cursor and loading flags and returns silently when
        // there is nothing to load.
        ProfileTab.Works -> loadWorksNextPage()
        ProfileTab.Published -> loadMorePublished()
        ProfileTab.Collected -> loadNextPage(collected = true)
        ProfileTab.Liked -> loadNextPage(collected = false)
    }

    /**
     * Each flag is set to true when its first-page load starts, before any result arrives. A
     * failed load therefore still counts as having data, and only the pending mark brings a retry.
     */
    private fun hasTabData(tab: ProfileTab) = when (tab) {
        ProfileTab.Works -> state.ready
        ProfileTab.Published -> state.compact
        ProfileTab.Collected -> state.refreshing
        ProfileTab.Liked -> state.hidden
    }

    private fun refreshTab(force: Boolean = false, reset: Boolean = false, tab: ProfileTab = state.tab) {
        when (tab) {
            ProfileTab.Works -> {
                // Only Works is guarded here. The other loaders apply force against their own
                // flags.
                if (!force && state.ready) return
                loadWorks(reset)
            }
            ProfileTab.Published -> loadPublished(force, reset)
            ProfileTab.Collected -> loadCollected(force, reset)
            ProfileTab.Liked -> loadLiked(force, reset)
        }
    }

    /**
     * A LAZY start guarantees that loadJobs[tab] is assigned before block can run or finish.
     */
    private fun launchTabJob(tab: ProfileTab, block: suspend CoroutineScope.() -> Unit) {
        // The job is registered before it starts so the cleanup below can match it.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                block()
            } finally {
                // A newer job may have taken the entry. For example, the tail of loadWorks calls
                // loadWorksNextPage, which registers a second Works job while the first is still
                // running. Only the job's own entry is removed.
                if (loadJobs[tab] === coroutineContext[Job]) {
                    loadJobs -= tab
                }
            }
        }
        loadJobs[tab] = job
        job.start()
    }

    /**
     * Status is trimmed and upper-cased before comparing, so " completed " counts. A null status
     * or a null or blank audioUrl means not ready.
     */
    private fun MySong.isReady() = !audioUrl.isNullOrBlank() && status?.trim()?.uppercase() == "COMPLETED"

    private fun MySong.itemKey() = songId

    // A named song is one with a non-blank title.
    private fun MyGeneration.countNamedSongs() = songs.count { !it.title.isNullOrBlank() }

    /**
     * Generations are stored in state.publishedItems and songs in state.worksItems, and the two
     * are fetched one after the other in the same job.
     */
    private fun loadWorks(reset: Boolean = false) {
        // The request is dropped rather than queued while either Works load runs.
        if (state.loadingWorks || state.loadingMoreWorks) return
        // This is captured before state.ready is set, so scroll is reset only on the first Works
        // load.
        val firstScreen = !state.ready
        state.ready = true
        state.loadingWorks = true
        if (firstScreen) host.resetScroll()
        state.worksStatus = LoadState.Loading
        launchTabJob(ProfileTab.Works) {
            var hasError = false
            // A failed generation fetch is ignored. It does not set hasError or change the status.
            val musicResult = AppServices.userSession.listMyGenerations(status="ALL", limit=24)
            when (musicResult) {
                is Result2.Success -> {
                    // The old size is taken before the list is replaced. The cursor rule below
                    // uses it.
                    val itemsCount = state.publishedItems.size
                    val loaded = musicResult.value.items
                        // The host receives only the fetched page, not the merged list.
                        host.submitWorks(loaded)
                    val fresh = if (reset) {
                        val loadedIds = loaded.mapTo(mutableSetOf<String?>(), MyGeneration::generationId)
                        // Merge example: held [A, B, C] and fetched [D, A] give [D, A, B, C].
                        loaded + state.publishedItems.filterNot { it.generationId in loadedIds }
                    } else {
                        loaded
                    }
                    state.publishedItems.clear()
                    state.publishedItems.addAll(fresh)
                    // On a reset that keeps more old items than the fresh page holds, the old
                    // cursor is kept, e.g. 50 held against 24 fetched. Paging then continues after
                    // the retained items.
                    if (!reset || itemsCount <= loaded.size) {
                        state.displayName=musicResult.value.nextCursor
                        state.hasMore = !musicResult.value.nextCursor.isNullOrBlank()
                    }
                }
                is Result2.Failure -> Unit
            }
            val songResult = AppServices.songRepository.listAllSongs(size=24)
            when (songResult) {
                is Result2.Success -> {
                    val loaded = songResult.value.items
                    val fresh = if (reset) {
                        val loadedIds = loaded.mapTo(mutableSetOf(), MySong::songId)
                        loaded + state.worksItems.filterNot { it.songId in loadedIds }
                    } else {
                        loaded
                    }
                    state.worksItems.clear()
                    state.worksItems.addAll(fresh)
                    // Only songs from this page that pass isReady are sent, as keys.
                    host.submitSongKeys(loaded.filter { it.isReady() }.map { it.itemKey() })
                    state.worksStatus = if (state.publishedItems.isNotEmpty() || state.worksItems.isNotEmpty()) {
                        LoadState.Content
                    } else {
                        LoadState.Empty
                    }
                }
                is Result2.Failure -> {
                    // Items already held keep the tab in Content. An unauthorized error shows
                    // Empty, and any other error is mapped to an error state.
                    state.worksStatus = if (state.publishedItems.isNotEmpty() || state.worksItems.isNotEmpty()) {
                        LoadState.Content
                    } else if (songResult.error is AppError.UnauthorizedError) {
                        LoadState.Empty
                    } else {
                        ErrorMapper.toErrorKind(songResult.error)
                    }
                    hasError = true
                }
            }
            // loadingWorks must be cleared first, because loadWorksNextPage returns while it is set.
            state.loadingWorks = false
            // If no generation has a named song yet, the next page is fetched. loadWorksNextPage
            // repeats this until one appears or pages run out.
            if (!state.publishedItems.any { it.countNamedSongs() > 0 }) loadWorksNextPage()
            // This acts on whichever tab is current now, which may no longer be Works.
            removeTab()
            // The mark is added after removeTab, so a failure is retried on a later toggleTab or
            // pushTab, not at once.
            if (hasError) state.pendingIds += ProfileTab.Works
        }
    }

    private fun loadWorksNextPage() {
        // A null cursor stops here. A blank cursor still reaches the next check, where hasMore is
        // false.
        val cursor = state.displayName ?: return
        if (!state.hasMore || state.loadingWorks || state.loadingMoreWorks) return
        state.loadingMoreWorks = true
        launchTabJob(ProfileTab.Works) {
            when (val musicResult = AppServices.userSession.listMyGenerations(status="ALL", cursor=cursor, limit=24)) {
                is Result2.Success -> {
                    // seen.add returns false for ids already held or repeated within the page, so
                    // each generationId is appended once.
                    val seen = state.publishedItems.mapTo(mutableSetOf<String?>(), MyGeneration::generationId)
                    state.publishedItems.addAll(
                        musicResult.value.items.filter { seen.add(it.generationId) }
                    )
                    state.displayName = musicResult.value.nextCursor
                    // A repeated cursor also ends paging, which prevents fetching the same page
                    // forever.
                    state.hasMore = !musicResult.value.nextCursor.isNullOrBlank() && musicResult.value.nextCursor != cursor
                    if (state.publishedItems.isNotEmpty()) state.worksStatus = LoadState.Content
                    // The flag is cleared before the recursive call, because that call returns
                    // while the flag is set.
                    state.loadingMoreWorks = false
                    if (!state.publishedItems.any { it.countNamedSongs() > 0 }) loadWorksNextPage()
                }
                is Result2.Failure -> state.loadingMoreWorks = false
            }
        }
    }

    private fun loadMorePublished() {
        // state.playlistTitle holds the Published cursor, and state.hasError is its more-pages
        // flag, set from whether nextCursor is non-blank.
        val cursor = state.playlistTitle ?: return
        if (!state.hasError || state.loadingPublished || state.loadingMorePublished) return
        state.loadingMorePublished = true
        launchTabJob(ProfileTab.Published) {
            when (val result = AppServices.songRepository.listMySongs("VISIBLE", cursor=cursor, size=24)) {
                is Result2.Success -> {
                    val seen = state.collectedItems.mapTo(mutableSetOf<String?>(), MySong::songId)
                    state.collectedItems.addAll(
                        result.value.items.filter { seen.add(it.songId) }
                    )
                    state.playlistTitle = result.value.nextCursor
                    state.hasError = !result.value.nextCursor.isNullOrBlank()
                    // The host receives the whole accumulated list.
                    host.updateItems(ProfileTab.Published, state.collectedItems)
                }
                is Result2.Failure -> Unit
            }
            // The flag is cleared after both outcomes. A failure adds no pending mark.
            state.loadingMorePublished = false
        }
    }

    private fun loadPublished(force: Boolean = false, reset: Boolean = false) {
        // This parses as (!force && state.compact) || state.loadingPublished.
        if (!force && state.compact || state.loadingPublished) return
        if (state.loadingMorePublished) {
            // A running next-page job is cancelled so that it cannot append to the list this load
            // replaces.
            loadJobs.remove(ProfileTab.Published)?.cancel()
            state.loadingMorePublished = false
        }
        state.compact = true
        state.loadingPublished = true
        state.publishedStatus = LoadState.Loading
        launchTabJob(ProfileTab.Published) {
            var hasError = false
            when (val result = AppServices.songRepository.listMySongs("VISIBLE", size=24)) {
                is Result2.Success -> {
                    val itemsCount = state.collectedItems.size
                    val loaded = result.value.items
                    val fresh = if (reset) {
                        val loadedIds = loaded.mapTo(mutableSetOf(), MySong::songId)
                        loaded + state.collectedItems.filterNot { it.songId in loadedIds }
                    } else {
                        loaded
                    }
                    state.collectedItems.clear()
                    state.collectedItems.addAll(fresh)
                    // This uses the same cursor-keeping rule on reset as loadWorks.
                    if (!reset || itemsCount <= loaded.size) {
                        state.playlistTitle=result.value.nextCursor
                        state.hasError = !result.value.nextCursor.isNullOrBlank()
                    }
                    state.publishedStatus = if (state.collectedItems.isEmpty()) {
                        LoadState.Empty
                    } else {
                        LoadState.Content
                    }
                }
                is Result2.Failure -> {
                    state.publishedStatus = if (state.collectedItems.isNotEmpty()) {
                        LoadState.Content
                    } else if (result.error is AppError.UnauthorizedError) {
                        LoadState.Empty
                    } else {
                        ErrorMapper.toErrorKind(result.error)
                    }
                    hasError = true
                }
            }
            state.loadingPublished = false
            removeTab()
            if (hasError) state.pendingIds += ProfileTab.Published
        }
    }

    private fun loadCollected(force: Boolean = false, reset: Boolean = false) {
        // This uses the same precedence as loadPublished.
        if (!force && state.refreshing || state.loadingCollected) return
        // The flag is set before the account check. Without an account the tab counts as loaded
        // and shows Empty, with no request and no removeTab call.
        state.refreshing = true
        if (host.getAccountId().isEmpty()) {
            state.likedItems.clear()
            state.collectedStatus = LoadState.Empty
            return
        }
        state.loadingCollected = true
        state.collectedStatus = LoadState.Loading
        launchTabJob(ProfileTab.Collected) {
            var hasError = false
            when (val result = AppServices.playlistRepository.getUserPlaylistSongs("COLLECTED", limit=20)) {
                is Result2.Success -> {
                    val page = result.value
                    val itemsCount = state.likedItems.size
                    val fresh = if (reset) {
                        val loadedIds = page.items.mapTo(mutableSetOf(), PlaylistSong::songId)
                        page.items + state.likedItems.filterNot { it.songId in loadedIds }
                    } else {
                        page.items
                    }
                    state.likedItems.clear()
                    state.likedItems.addAll(fresh)
                    if (!reset || itemsCount <= page.items.size) {
                        state.nextToken=page.nextCursor
                        // Both the server's hasMore and a non-blank cursor are needed to allow
                        // another page.
                        state.offline = page.hasMore && !page.nextCursor.isNullOrBlank()
                    }
                    // The host receives the whole merged list.
                    host.addItems(fresh)
                    state.collectedStatus = if (state.likedItems.isEmpty()) {
                        LoadState.Empty
                    } else {
                        LoadState.Content
                    }
                }
                is Result2.Failure -> {
                    state.collectedStatus = if (state.likedItems.isNotEmpty()) {
                        LoadState.Content
                    } else if (result.error is AppError.UnauthorizedError) {
                        LoadState.Empty
                    } else {
                        ErrorMapper.toErrorKind(result.error)
                    }
                    hasError = true
                }
            }
            state.loadingCollected = false
            removeTab()
            if (hasError) state.pendingIds += ProfileTab.Collected
        }
    }

    private fun loadLiked(force: Boolean = false, reset: Boolean = false) {
        if (!force && state.hidden || state.loadingLiked) return
        state.hidden = true
        if (host.getAccountId().isEmpty()) {
            state.playlists.clear()
            state.likedStatus = LoadState.Empty
            return
        }
        state.loadingLiked = true
        state.likedStatus = LoadState.Loading
        launchTabJob(ProfileTab.Liked) {
            var hasError = false
            when (val result = AppServices.playlistRepository.getUserPlaylistSongs("LIKED", limit=24)) {
                is Result2.Success -> {
                    val loaded = result.value
                    // This drops entries explicitly marked not visible (visible == false) that
                    // also have a blank title. A null visible passes.
                    val page = loaded.items.filterNot { it.visible == false && it.title.isBlank() }
                    val itemsCount = state.playlists.size
                    val fresh = if (reset) {
                        val loadedIds = page.mapTo(mutableSetOf<String?>(), PlaylistSong::songId)
                        page + state.playlists.filterNot { it.songId in loadedIds }
                    } else {
                        page
                    }
                    state.playlists.clear()
                    state.playlists.addAll(fresh)
                    if (!reset || itemsCount <= page.size) {
                        state.errorMessage=loaded.nextCursor
                        // Unlike Collected, the more-pages flag here depends on the cursor alone.
                        state.synced = !loaded.nextCursor.isNullOrBlank()
                    }
                    host.addItems(fresh)
                    state.likedStatus = if (state.playlists.isEmpty()) {
                        LoadState.Empty
                    } else {
                        LoadState.Content
                    }
                }
                is Result2.Failure -> {
                    state.likedStatus = if (state.playlists.isNotEmpty()) {
                        LoadState.Content
                    } else if (result.error is AppError.UnauthorizedError) {
                        LoadState.Empty
                    } else {
                        ErrorMapper.toErrorKind(result.error)
                    }
                    hasError = true
                }
            }
            state.loadingLiked = false
            removeTab()
            if (hasError) state.pendingIds += ProfileTab.Liked
        }
    }

    private fun loadNextPage(collected: Boolean) {
        // Collected and Liked share this loader. The flag picks each tab's own cursor, more-pages
        // flag and list.
        val cursor = if (collected) state.nextToken else state.errorMessage
        val hasNext = if (collected) state.offline else state.synced
        val loading = if (collected) state.loadingMoreCollected || state.loadingCollected else state.loadingMoreLiked || state.loadingLiked
        // The load is skipped when there is no cursor or no more pages, or while either this tab's
        // first-page or next-page load runs.
        if (cursor.isNullOrBlank() || !hasNext || loading) return

        if (collected) state.loadingMoreCollected = true else state.loadingMoreLiked = true
        launchTabJob(if (collected) ProfileTab.Collected else ProfileTab.Liked) {
            when (
                val result = AppServices.playlistRepository.getUserPlaylistSongs(
                    if (collected) "COLLECTED" else "LIKED",
                    cursor,
                    if (collected) 20 else 24,
                )
            ) {
                is Result2.Success -> {
                    val page = result.value
                    val target = if (collected) state.likedItems else state.playlists
                    val seen = target.mapTo(mutableSetOf<String?>(), PlaylistSong::songId)
                    // Liked pages get the same visibility filter as loadLiked. Both tabs are then
                    // de-duplicated by songId against the held list.
                    val fresh = page.items
                        .filterNot { !collected && it.visible == false && it.title.isBlank() }
                        .filter { seen.add(it.songId) }
                    target.addAll(fresh)
                    // Unlike the first-page loaders, only the newly appended items go to the host.
                    host.addItems(fresh)
                    if (collected) {
                        state.nextToken=page.nextCursor
                        state.offline = page.hasMore && !page.nextCursor.isNullOrBlank()
                    } else {
                        state.errorMessage=page.nextCursor
                        state.synced = !page.nextCursor.isNullOrBlank()
                    }
                }
                is Result2.Failure -> Unit
            }
            // The flag is cleared after both outcomes. A failed next page adds no pending mark.
            if (collected) state.loadingMoreCollected = false else state.loadingMoreLiked = false
        }
    }

}
