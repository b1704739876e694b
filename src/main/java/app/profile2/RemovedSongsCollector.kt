/*
 * Removes the content of a set of user ids from the app's in-memory lists, cached pages and
 * selections, and drops their songs from the playback controller. The collector receives each set
 * from the flow built in startStateSync and passes it to removeSongs. removeSongs first gathers
 * the affected song ids from every source, then filters each store in turn. Along the way it fixes
 * load states, the feed index and any selections that pointed at removed content. The private
 * extensions below map the names the cleanup uses onto the stores' fields.
 */
package app.profile2

import app.AppServices
import dialog.LoadState
import app.list.LoadState as ListLoadState
import app.comments.AppComment
import app.comments.AppReply
import app.comments.CachedCommentPage
import app.comments.CommentPanelState
import app.comments.CommentScreenState
import app.comments.Renderer
import app.download.ProfileState
import app.home2.HomeController
import app.home2.Song
import app.list.ListUiState
import app.playback.QueueController
import app.playback.QueueState
import app.playback.QueueState2
import community.PlaylistSong
import community.PlaylistSongsPage
import feed.HomeFeedPage
import feed.RankBanner
import feed.SongDetail
import kotlinx.coroutines.flow.FlowCollector

internal class RemovedSongsCollector(
    private val appShell: AppShell
) : FlowCollector<Set<String>> {
    /**
     * Flow collection is sequential, so one cleanup pass finishes before the next set is handled.
     */
    override suspend fun emit(value: Set<String>) {
        removeSongs(value)
    }

    // Drops everything owned by the given user ids from the cached lists and pages.
    suspend fun removeSongs(removed: Set<String>) {
        // With no user ids there is nothing to match, so every store is left untouched.
        if (removed.isEmpty()) return
        val playlistStore = appShell.getPlaylistStore()
        val homeFeedState = appShell.getHomeFeedState()
        // The ids are collected before any list is filtered, because afterwards the removed songs
        // could not be found. Songs and queue entries match on userId, and those with a null song
        // id are skipped; playlist songs match on authorId. Example: removed={u1}, a feed song s1
        // by u1 and a liked song s2 by u1 give {s1, s2}. Duplicates collapse in the set.
        val removedSongIds = (
            playlistStore.getFeedSongs() +
                playlistStore.getItems() +
                playlistStore.getSongs() +
                appShell.getPlaylistRepository().getSongCollection().getEntries() +
                homeFeedState.getMeta().values +
                listOfNotNull(homeFeedState.getSelected())
            )
            .filter { song -> song.getUserId() in removed }
            .mapNotNull { song -> song.getSongId() }
            .toSet() + (
            appShell.getCreateBridge().getState().getItems() +
                appShell.getUserStore().getUploadedSongs() +
                appShell.getUserStore().getLikedSongs()
            )
            .filter { song -> song.getAuthorId() in removed }
            .map { song -> song.getSongId() }

        // Each collected id is removed from the playback controller before the stores themselves
        // are filtered.
        val playbackController = AppServices.instance.playbackController
        removedSongIds.forEach { songId ->
            playbackController.removeTrack(songId)
        }

        // The current song id is read before the feed shrinks. It is null when the index is out of
        // range or the song has no id.
        val currentSongId = playlistStore.getFeedSongs()
            .getOrNull(homeFeedState.getIndex())
            ?.getSongId()

        // feedSongs is edited in place, while items and rankItems get new filtered lists through
        // their setters. Songs with a null userId never match and are kept.
        playlistStore.getFeedSongs().removeAll { song -> song.getUserId() in removed }
        playlistStore.setItems(
            playlistStore.getItems().filterNot { song -> song.getUserId() in removed }
        )
        playlistStore.setSongs(
            playlistStore.getSongs().filterNot { song -> song.getUserId() in removed }
        )
        // Playlists themselves stay; only their preview songs are trimmed, matched on authorId or,
        // when that is null, on userId.
        playlistStore.setPlaylists(
            playlistStore.getPlaylists().map { playlist ->
                playlist.copy(
                    previewSongs = playlist.getPreviewSongs().filterNot { song ->
                        (song.getOwnerId() ?: song.getCreatorId()) in removed
                    }
                )
            }
        )
        // Only Content is downgraded to Empty; a loading or error state stays as it is even when
        // the list is now empty.
        if (
            playlistStore.getFeedSongs().isEmpty() &&
            playlistStore.getMoreState() == LoadState.Content
        ) {
            playlistStore.setMoreState(LoadState.Empty)
        }
        // The same rule applies to items and their load state.
        if (playlistStore.getItems().isEmpty() && playlistStore.getLoadState() == LoadState.Content) {
            playlistStore.setLoadState(LoadState.Empty)
        }

        // Keep the previously current song selected if it survived the cleanup.
        val newIndex = playlistStore.getFeedSongs()
            .indexOfFirst { song -> song.getSongId() == currentSongId }
            .coerceAtLeast(0)
        // Example: feed [s1(u1), s2, s3] at index 2 (s3), removed={u1} → feed [s2, s3], and s3 is
        // found at 1. If s1 had been current, indexOfFirst returns -1, which is coerced to 0.
        homeFeedState.setIndex(newIndex)
        // Metadata entries are dropped by the userId of their value; keys are not inspected.
        homeFeedState.setMeta(
            homeFeedState.getMeta().filterValues { metadata -> metadata.getUserId() !in removed }
        )
        // A null selection never matches the set, so it simply stays null.
        if (homeFeedState.getSelected()?.getUserId() in removed) {
            homeFeedState.setSelected(null)
        }
        // The pending item is checked the same way as the selection.
        if (homeFeedState.getPendingItem()?.getUserId() in removed) {
            homeFeedState.setPendingItem(null)
        }

        // The player queue is filtered by both the user ids and the collected song ids.
        appShell.getPlaylistRepository().getSongCollection().removeEntries(removed, removedSongIds)
        // A queue left with no entries is marked not ready.
        if (appShell.getPlaylistRepository().getSongCollection().getEntries().isEmpty()) {
            appShell.getPlaylistRepository().getSongCollection().setActive(false)
        }

        // Both profile tabs are edited in place by author id.
        appShell.getUserStore().getUploadedSongs().removeAll { song -> song.getAuthorId() in removed }
        appShell.getUserStore().getLikedSongs().removeAll { song -> song.getAuthorId() in removed }

        // getItems sees only the PlaylistSong elements of the sheet state.
        val filteredItems = appShell.getCreateBridge().getState().getItems().filterNot { item ->
            item.getAuthorId() in removed
        }
        // The state is replaced only when a song was actually removed. The phase becomes Empty
        // when nothing is left and otherwise keeps its current value.
        if (filteredItems != appShell.getCreateBridge().getState().getItems()) {
            appShell.getCreateBridge().setState(
                appShell.getCreateBridge().getState().copy(
                    items = filteredItems,
                    phase = if (filteredItems.isEmpty()) ListLoadState.Empty else appShell.getCreateBridge().getState().getPhase()
                )
            )
        }

        // Comments by removed users are dropped, and the surviving comments lose any replies by
        // removed users.
        val filteredComments = appShell.getSongInteractionCache().getComments()
            .filterNot { comment -> comment.getUserId() in removed }
            .map { comment ->
                comment.copy(
                    replies = comment.getReplies().filterNot { reply -> reply.getUserId() in removed }
                )
            }
        // Comparing against a toList copy of the mutable list means the list is rewritten only
        // when something changed.
        if (filteredComments != appShell.getSongInteractionCache().getComments().toList()) {
            // Ids of all comments and replies before filtering.
            val existingIds = appShell.getSongInteractionCache().getComments()
                .map { comment -> comment.getCommentId() }
                .toSet() + appShell.getSongInteractionCache().getComments().flatMap { comment ->
                    comment.getReplies().map { reply -> reply.getId() }
                }.toSet()
            // Example: comment c1 by u1 has reply r1 by u2, removed={u1}. Existing ids are {c1,
            // r1} and retained ids are {}, so a reply target on r1 is cleared even though u2
            // remains.
            val retainedIds = filteredComments.map { comment -> comment.getCommentId() }.toSet() +
                filteredComments.flatMap { comment ->
                    comment.getReplies().map { reply -> reply.getId() }
                }.toSet()
            // Only a target whose comment or reply disappeared is cleared; a target that survived
            // is kept.
            if (appShell.getSongInteractionCache().getReplyTarget()?.getTargetId() in existingIds - retainedIds) {
                appShell.getSongInteractionCache().setReplyTarget(null)
            }
            // clear followed by addAll keeps the same list object, so anything holding it sees the
            // filtered comments.
            appShell.getSongInteractionCache().getComments().clear()
            appShell.getSongInteractionCache().getComments().addAll(filteredComments)
        }

        // Cached comment pages are filtered the same way, with keys unchanged; the reply target is
        // not checked against them.
        appShell.getSongInteractionCache().getCommentPages().replaceAll { _, page ->
            page.copy(
                comments = page.getComments()
                    .filterNot { comment -> comment.getUserId() in removed }
                    .map { comment ->
                        comment.copy(
                            replies = comment.getReplies().filterNot { reply -> reply.getUserId() in removed }
                        )
                    }
            )
        }
        // Cached feed pages drop songs matched on authorId, falling back to userId when that is
        // null.
        playlistStore.getCachedPages().replaceAll { _, page ->
            page.copy(
                songs = page.getSongs().filterNot { song ->
                    (song.getOwnerId() ?: song.getCreatorId()) in removed
                }
            )
        }
        // Category pages drop playlist songs by author id.
        playlistStore.getCategoryTitles().replaceAll { _, page ->
            page.copy(
                items = page.getItems().filterNot { item -> item.getAuthorId() in removed }
            )
        }
    }
}

// The stores the cleanup above reads, under the names it uses for them.

/** The playlist screen's list state, whose items are the playlist's songs. */
private fun AppShell.getCreateBridge(): CommentScreenState = createSession.getState()
/**
 * The playlist sheet's list state is read and written through these two functions.
 */
private fun CommentScreenState.getState(): ListUiState = sheetState
private fun CommentScreenState.setState(value: ListUiState) { sheetState = value }
/**
 * Elements of other types are invisible to the cleanup and to the comparison at the sheet update.
 */
private fun ListUiState.getItems(): List<PlaylistSong> = items.filterIsInstance<PlaylistSong>()
private fun ListUiState.getPhase(): ListLoadState = phase

/** The comment panel's comments, cached pages and reply target. */
private fun AppShell.getSongInteractionCache(): CommentPanelState = appActions.state
private fun CommentPanelState.getComments() = items
private fun CommentPanelState.getCommentPages() = cache
private fun CommentPanelState.getReplyTarget(): Renderer? = selected
private fun CommentPanelState.setReplyTarget(value: Renderer?) { selected = value }
private fun CachedCommentPage.getComments(): List<AppComment> = comments
private fun AppComment.getUserId(): String = userId
private fun AppComment.getCommentId(): String = commentId
private fun AppComment.getReplies(): List<AppReply> = replies
private fun AppReply.getUserId(): String = userId
private fun AppReply.getId(): String = id
private fun Renderer.getTargetId(): String = targetId

/** The home feed's lists and pages. */
private fun HomeController.getFeedSongs() = feedSongs
private fun HomeController.getItems(): List<Song> = items
private fun HomeController.setItems(value: List<Song>) { items = value }
private fun HomeController.getSongs(): List<Song> = rankItems
private fun HomeController.setSongs(value: List<Song>) { rankItems = value }
private fun HomeController.getPlaylists(): List<RankBanner> = playlists
private fun HomeController.setPlaylists(value: List<RankBanner>) { playlists = value }
private fun HomeController.getMoreState(): LoadState = moreState
private fun HomeController.setMoreState(value: LoadState) { moreState = value }
private fun HomeController.getLoadState(): LoadState = loadState
private fun HomeController.setLoadState(value: LoadState) { loadState = value }
private fun HomeController.getCachedPages() = cachedPages
private fun HomeController.getCategoryTitles() = categoryTitles
private fun RankBanner.getPreviewSongs(): List<SongDetail> = previewSongs
private fun HomeFeedPage.getSongs(): List<SongDetail> = songs
private fun PlaylistSongsPage.getItems(): List<PlaylistSong> = items

/** A feed song's owner is its author's user id, its creator the author's account id. */
private fun SongDetail.getOwnerId(): String? = authorId
/**
 * Used only when authorId is null, for preview songs and cached feed pages.
 */
private fun SongDetail.getCreatorId(): String? = userId
private fun Song.getUserId(): String? = userId
private fun Song.getSongId(): String? = songId
private fun PlaylistSong.getAuthorId(): String? = authorId
private fun PlaylistSong.getSongId(): String = songId

/** The home feed queue's selection and metadata. */
private fun QueueState.getMeta(): Map<String, Song> = meta
private fun QueueState.setMeta(value: Map<String, Song>) { meta = value }
private fun QueueState.getSelected(): Song? = selected
private fun QueueState.setSelected(value: Song?) { selected = value }
private fun QueueState.getIndex(): Int = index
private fun QueueState.setIndex(value: Int) { index = value }
private fun QueueState.getPendingItem(): Song? = pendingItem
private fun QueueState.setPendingItem(value: Song?) { pendingItem = value }

/** The song-detail player's queue: its songs, filtered by user and song id, and whether it is live. */
private fun QueueController.getSongCollection(): QueueState2 = state
private fun QueueState2.getEntries(): List<Song> = songs
/**
 * Delegates to filterBlocked with both sets.
 */
private fun QueueState2.removeEntries(userIds: Set<String>, songIds: Set<String>) = filterBlocked(userIds, songIds)
/**
 * Writes the queue's isReady flag.
 */
private fun QueueState2.setActive(value: Boolean) { isReady = value }

/** The Mine page's two playlist-song tabs. */
private fun ProfileState.getUploadedSongs() = likedItems
private fun ProfileState.getLikedSongs() = playlists
