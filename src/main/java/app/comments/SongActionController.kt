/*
 * Keeps per-song like, dislike, comment and play counts in a shared InteractionStore and syncs
 * them with server calls launched on the given scope. List data fills the store through
 * updateReplyStates and updateSongStates, loadSongStatus fetches server summaries, and toggleSave
 * and toggleDislike send changes and then store the server's answer. The in-flight sets
 * loadingSongIds, savingSongIds and dislikingSongIds block a second request for the same id. They
 * also stop fetched or list data from overwriting a pending change. Ids in loadedSongIds hold
 * server values that list data no longer replaces.
 */
package app.comments

import app.AppServices
import app.analytics.PageTracker
import app.download.ProfileTab
import app.home2.Song
import app.resources.ResourceIds
import app.share.result.AppError
import app.share.result.Result2
import community.PlaylistSong
import feed.SongDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SongActionController(
    private val scope: CoroutineScope,
    val state: InteractionStore,
    private val host: ConfirmDialogStyle,
) {

    fun loadSongStatus(song: Song, force: Boolean = false) {
        val songId = song.songId?.takeIf { it.isNotBlank() } ?: return
        if (!force && songId in state.loadedSongIds) return
        // add returns false when a load for this id is already running, so concurrent calls make
        // one request.
        if (!state.loadingSongIds.add(songId)) return

        scope.launch {
            try {
                val result =
                    AppServices.instance.listenHistory.fetchInteractionSummary(
                        songId,
                        1,
                    )
                if (result is Result2.Success) {
                    val summary = result.value
                    // Each field is skipped while a save or dislike for the id is in flight, so a
                    // stale summary cannot undo the user's pending toggle.
                    if (songId !in state.savingSongIds) {
                        state.songLikes[songId] = summary.liked
                        state.likeCounts[songId] = summary.likeCount
                    }
                    if (songId !in state.dislikingSongIds) {
                        state.songDislikes[songId] = summary.disliked
                    }
                    if (!host.isSongPinned(songId)) {
                        state.commentCounts[songId] = summary.commentCount
                    }
                    // The id is marked loaded only on success, so a failed fetch is retried by the
                    // next unforced call.
                    state.loadedSongIds += songId
                }
            } finally {
                // Runs on failure and cancellation too, so the id never stays blocked.
                state.loadingSongIds -= songId
            }
        }
    }

    fun incrementPlayCount(songId: String, initialCount: Int?) {
        if (songId.isBlank()) return
        // Example: nothing stored and initialCount 5 gives 6; a stored 7 wins over initialCount
        // and gives 8.
        val current = state.playCounts[songId] ?: initialCount ?: 0
        // If the addition wraps past Int.MAX_VALUE to a negative number, the count is stored as 0.
        state.playCounts[songId] = (current + 1).coerceAtLeast(0)
    }

    fun isSongDisliked(song: Song): Boolean {
        val songId = song.songId
        return if (songId != null) state.songDislikes[songId] ?: false else false
    }

    fun isReplyLiked(song: PlaylistSong): Boolean =
        state.songLikes.getOrElse(song.songId) { song.liked }

    fun isSongLiked(song: Song): Boolean {
        val songId = song.songId
        return if (songId != null) {
            state.songLikes[songId] ?: song.liked ?: false
        } else {
            // Songs without a server id keep their like flag locally, keyed by their local id.
            state.localLikeStates[song.id] ?: false
        }
    }

    fun updateReplyStates(songs: Iterable<PlaylistSong>) {
        for (song in songs) {
            // Seeds from list data only where no save is pending and no server value has been
            // loaded.
            if (song.songId.isBlank() ||
                song.songId in state.savingSongIds ||
                song.songId in state.loadedSongIds
            ) {
                continue
            }
            state.songLikes[song.songId] = song.liked
            state.likeCounts[song.songId] = song.likeCount
        }
    }

    fun updateSongStates(songs: Iterable<SongDetail>) {
        for (song in songs) {
            if (song.songId !in state.savingSongIds && song.songId !in state.loadedSongIds) {
                state.songLikes[song.songId] = song.liked
                state.likeCounts[song.songId] = song.likeCount
            }
            // Comment counts are still seeded while a save is pending, because saving changes only
            // likes.
            if (song.songId !in state.loadedSongIds) {
                state.commentCounts[song.songId] = song.commentCount
            }
        }
    }

    fun getLikeCount(song: Song): Int? {
        val songId = song.songId
        // Falls back to the song's likeCount when songId is null or no like count is stored.
        return (if (songId != null) state.likeCounts[songId] else null) ?: song.likeCount
    }

    fun toggleDislike(song: Song, showFeedback: Boolean, onResult: (Boolean) -> Unit) {
        val songId = song.songId?.takeIf { it.isNotBlank() } ?: return
        // Also returns when a dislike request for this id is already running.
        if (!host.isLoggedIn() || !state.dislikingSongIds.add(songId)) return

        // Decided before the request, so the add or remove event and the chosen call agree.
        val nextDisliked = !isSongDisliked(song)
        PageTracker.instance.sendSongEvent(
            songId,
            "dislike",
            if (nextDisliked) "add" else "remove",
        )

        scope.launch {
            try {
                when (val result = if (nextDisliked) AppServices.instance.listenHistory.dislikeSong2(songId) else AppServices.instance.listenHistory.dislikeSong(songId)) {
                    is Result2.Success -> {
                        // Stores the server's flag rather than nextDisliked; on failure the state
                        // stays unchanged and onResult is not called.
                        state.songDislikes[songId] = result.value.isDisliked
                        onResult(result.value.isDisliked)
                        if (showFeedback) {
                            host.showToast(host.getString(if (result.value.isDisliked) ResourceIds.toast_disliked else ResourceIds.toast_dislike_removed))
                        }
                    }
                    is Result2.Failure -> {
                        host.showToast(host.getString(ResourceIds.toast_save_failed))
                    }
                }
            } finally {
                state.dislikingSongIds -= songId
            }
        }
    }

    fun saveReplyAsSong(song: PlaylistSong, i: Int) {
        toggleSave(
            app.home2.Song(
                // Negative id for a song built from a reply
                id = -2000 - i,
                title = song.title,
                artist = song.artist,
                sub = host.getString(ResourceIds.reply_play_count_subtitle, song.playCount),
                src = host.getString(ResourceIds.community_replies),
                lyrics = emptyList(),
                coverUrl = song.coverUrl,
                audioUrl = song.audioUrl,
                songId = song.songId.takeIf { it.isNotBlank() },
                durationMs = song.durationMs,
                liked = song.liked,
                likeCount = song.likeCount,
                userId = song.authorId,
            ),
        )
    }

    fun toggleSave(song: Song) {
        if (!host.isLoggedIn()) return
        val songId = song.songId ?: run {
            // Without a server id the like is flipped locally and nothing is sent.
            state.localLikeStates[song.id] = !(state.localLikeStates[song.id] ?: false)
            return
        }
        if (!state.savingSongIds.add(songId)) return

        val nextLiked = !isSongLiked(song)
        PageTracker.instance.sendSongEvent(
            songId,
            "save",
            if (nextLiked) "add" else "remove",
        )

        scope.launch {
            try {
                when (val result = if (nextLiked) AppServices.instance.listenHistory.fetchLikes(songId) else AppServices.instance.listenHistory.likeSong(songId)) {
                    is Result2.Success -> {
                        state.songLikes[songId] = result.value.isLiked
                        // Marking the id loaded keeps unforced loadSongStatus calls and list
                        // updates from replacing the server's answer.
                        state.likeCounts[songId] = result.value.likeCount
                        state.loadedSongIds += songId
                        // A like opens the Liked tab; an unlike tells the host the song was
                        // removed.
                        if (result.value.isLiked) host.selectTab(ProfileTab.Liked) else host.onSongRemoved(songId)
                    }
                    is Result2.Failure -> {
                        host.showToast(
                            host.getString(
                                if (result.error is AppError.UnauthorizedError) ResourceIds.toast_login_needed else ResourceIds.toast_save_failed,
                            ),
                        )
                    }
                }
            } finally {
                state.savingSongIds -= songId
            }
        }
    }
}
