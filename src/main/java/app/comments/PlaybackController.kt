/*
 * Drives the playlist sheet: startPlayback writes the header into state, then either shows a fixed
 * song list or builds a paged ListViewModel whose loader picks a repository call by visibility and
 * cursor. A coroutine copies each list state into state.sheetState and keeps batches of cover
 * requests in state.repliesCache, keyed by queue position. Loaded pages also go to host, and they
 * update the header while it still shows that playlist. Each startPlayback, like stopAndRelease,
 * first cancels the previous collector and cover requests.
 */
package app.comments

import android.content.Context
import app.AppServices
import app.home2.QueueIndexMath
import app.image.ArtworkLoader
import app.image.RequestHandle as Cancelable
import app.image.RemoteImage
import app.list.ListUiState
import app.list.ListViewModel
import app.list.LoadState
import app.network3.CursorPage
import app.share.paging.Page
import app.share.result.Result2 as FetchResult
import community.PlaylistSong
import community.PlaylistSongsPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// Number of covers preloaded from a given start index.
private const val REPLY_IMAGE_BATCH_SIZE = 8

internal class PlaybackController(
    context: Context,
    private val scope: CoroutineScope,
    private val state: CommentScreenState,
    private val host: Flow
) {
    private val appContext = context.applicationContext

    fun getPlayerSession(): Job? = state.sessionInfo?.refresh()

    fun skipNext() = state.sessionInfo?.retry()

    /**
     * Items from the live session are used before the static sheet items of the non-paged path,
     * and non-song items are dropped.
     */
    fun getQueueSongs(): List<PlaylistSong> =
        (state.sessionInfo?.uiState?.value?.items ?: state.sheetState.items).filterIsInstance<PlaylistSong>()

    fun getState(): CommentScreenState = state

    fun selectIndex(i: Int) = state.sessionInfo?.onIndexVisible(i)

    fun stopPlayback() {
        state.loading = false
    }

    /**
     * The collector is cancelled first so it cannot cache new covers after the release.
     */
    fun stopAndRelease() {
        state.pageState?.cancel()
        releaseAllCovers()
    }

    fun skipToIndex(i: Int) {
        val songs = getQueueSongs()
        // The early return matters because coerceIn throws on an empty range. Otherwise an
        // out-of-range index is clamped, so 50 in a 30-song queue becomes 29.
        if (songs.isEmpty()) return
        val index = i.coerceIn(songs.indices)
        cacheCovers(songs, QueueIndexMath.keyOf(index))
        QueueIndexMath.neighborKey(index)?.let { cacheCovers(songs, it) }
        if (QueueIndexMath.crossesBoundary(index, songs.size)) {
            state.sessionInfo?.onIndexVisible(index)
        }
    }

    /**
     * Requests up to REPLY_IMAGE_BATCH_SIZE covers starting at position from, so from = 16 with 20
     * songs takes songs 16..19. Out-of-range or already cached keys are ignored, and an empty
     * batch is not stored.
     */
    private fun cacheCovers(songs: List<PlaylistSong>, from: Int) {
        if (from !in songs.indices || from in state.repliesCache) return
        val covers = songs.drop(from)
            .take(REPLY_IMAGE_BATCH_SIZE)
            .mapNotNull { RemoteImage.create("cover", it.songId, it.coverUrl) }
        if (covers.isNotEmpty()) state.repliesCache[from] = ArtworkLoader.loadImages(appContext, covers)
    }

    private fun releaseCovers(index: Int) {
        state.repliesCache.remove(QueueIndexMath.keyOf(index))?.forEach(Cancelable::cancel)
    }

    private fun releaseAllCovers() {
        // Each handle is cancelled before the map is cleared, so no request is left running
        // untracked.
        state.repliesCache.values.flatten().forEach(Cancelable::cancel)
        state.repliesCache.clear()
    }

    private fun metadata(
        playlistId: String,
        page: PlaylistSongsPage
    ): CursorPage<PlaylistSong> {
        host.addItems(page.items)
        // Only the currently shown playlist picks up the loaded metadata.
        val current = state.selectedReply
        if (current != null && current.playlistId == playlistId) {
            // A blank page title keeps the current one. The cover prefers the page's, then the one
            // deferred by startPlayback, then the current one, and the deferred cover is consumed.
            state.selectedReply = current.copy(
                title = page.title.ifBlank { current.title },
                desc = page.description ?: current.desc,
                coverUrl = page.coverUrl ?: current.pendingCoverUrl ?: current.coverUrl,
                pendingCoverUrl = null,
                songCount = page.songCount
            )
        }
        return CursorPage(page.items, page.nextCursor)
    }

    private suspend fun pageLoader(
        playlistId: String,
        isPublic: Boolean,
        cursor: String?
    ): FetchResult<CursorPage<PlaylistSong>> {
        val repo = AppServices.instance.playlistRepository
        // Private playlists always page by cursor. Public ones fetch everything on the first
        // request and use getUserPlaylistSongs for later cursors.
        return when (
            val page = when {
                !isPublic -> repo.getPlaylistSongsPage(playlistId, cursor)
                cursor == null -> repo.getAllPlaylistSongs(playlistId)
                else -> repo.getUserPlaylistSongs(playlistId, cursor)
            }
        ) {
            is FetchResult.Success -> FetchResult.Success(metadata(playlistId, page.value))
            is FetchResult.Failure -> FetchResult.Failure(page.error)
        }
    }

    fun startPlayback(
        title: String,
        subtitle: String,
        description: String,
        playlistId: String? = null,
        isPublic: Boolean = false,
        autoSelect: Boolean = false,
        targetSongId: String? = null,
        coverUrl: String? = null,
        showLoading: Boolean = true,
        firstLoad: Boolean = true,
        refreshing: Boolean = false,
        presentation: PlaylistType = PlaylistType.Standard,
        sourceSlotId: String? = null,
        initialSongs: List<PlaylistSong> = emptyList()
    ) {
        state.firstLoad = firstLoad
        state.refreshing = refreshing
        releaseAllCovers()
        // True for any public id, or for a private id that matches host's current playlist; only
        // then is a paged session built.
        val sameOpenPlaylist = playlistId != null &&
            (isPublic || host.currentPlaylistId() == playlistId)
        // For a paged public playlist the given cover waits in pendingCoverUrl until metadata
        // applies it. songCount stays null for an empty initial list.
        state.selectedReply = PlaylistContent(
            title = title,
            sub = subtitle,
            desc = description,
            playlistId = playlistId,
            isPublic = isPublic,
            coverUrl = coverUrl.takeUnless { isPublic && sameOpenPlaylist },
            pendingCoverUrl = coverUrl.takeIf { isPublic && sameOpenPlaylist },
            songCount = initialSongs.size.takeIf { it > 0 },
            presentation = presentation,
            sourceSlotId = sourceSlotId
        )
        if (showLoading) state.loading = true
        // Cancelled before sessionInfo changes, so the old collector cannot overwrite sheetState
        // with the previous list.
        state.pageState?.cancel()
        if (!sameOpenPlaylist) {
            state.sessionInfo = null
            host.addItems(initialSongs)
            state.sheetState = ListUiState(
                items = initialSongs,
                phase = if (initialSongs.isEmpty()) LoadState.Empty else LoadState.Ready
            )
            return
        }
        val id = checkNotNull(playlistId)
        // A complete page already held by the host serves as the first page.
        val firstPage = if (isPublic) {
            host.findSongsPage(id)
                ?.takeIf(PlaylistSongsPage::isEmptyResult)
        } else {
            null
        }
        // Only the first request (null cursor) can use the held page and skip the repository; any
        // cursor always goes to pageLoader.
        val list = ListViewModel(scope, { cursor ->
            (cursor?.let { pageLoader(id, isPublic, it) }
                ?: firstPage?.let { FetchResult.Success(metadata(id, it)) }
                ?: pageLoader(id, isPublic, cursor)).toListPage()
        })
        state.sessionInfo = list
        state.sheetState = ListUiState(phase = LoadState.Loading)
        state.pageState = scope.launch {
            var visible = 0
            list.uiState.collect { ui ->
                state.sheetState = ui
                val songs = ui.items.filterIsInstance<PlaylistSong>()
                // When the list grows, the batch keyed at the old last song is released and
                // rebuilt from the longer list, so going from 20 to 40 songs redoes keyOf(19). The
                // batch at 0 is requested again only while it is missing.
                if (songs.size > visible && visible > 0) {
                    releaseCovers(visible - 1)
                    cacheCovers(songs, QueueIndexMath.keyOf(visible - 1))
                }
                cacheCovers(songs, 0)
                visible = songs.size
            }
        }
        list.refresh()
        if (autoSelect) {
            scope.launch {
                val loaded = list.uiState.first { it.phase !is LoadState.Loading }.items.filterIsInstance<PlaylistSong>()
                // Gives up if another startPlayback replaced the session while waiting, or if
                // nothing loaded.
                if (state.sessionInfo !== list || loaded.isEmpty()) return@launch
                val target = targetSongId?.let { id -> loaded.indexOfFirst { it.songId == id } }
                // A found targetSongId is selected and played. Otherwise the first playable song
                // is only selected, and if none is playable nothing happens.
                val index = target?.takeIf { it >= 0 } ?: loaded.indexOfFirst(PlaylistSong::isPlayable)
                if (index >= 0) host.select(index, play = target != null && target >= 0, fromUser = false)
            }
        }
    }
}

// The list view model holds untyped pages; the songs pass through unchanged.
private fun FetchResult<CursorPage<PlaylistSong>>.toListPage(): FetchResult<Page<Any>> = when (this) {
    is FetchResult.Success -> FetchResult.Success(Page(value.items, value.nextCursor))
    is FetchResult.Failure -> FetchResult.Failure(error)
}
