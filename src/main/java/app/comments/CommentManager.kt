/*
 * Manages the comment sheet for one song at a time: it loads, pages, caches, likes, deletes and
 * posts comments and replies, keeping everything in the shared CommentPanelState. startThread puts
 * the requested song in state.inputHint and calls loadComments. loadComments moves state.threadId
 * to that song, restores a cached page or resets, then fetches the first page. Each repository
 * call runs in a coroutine on the given scope, and its result is applied only if threadId and
 * inputHint still name the song it was made for. Each applied success ends in saveThreadState,
 * which updates the per-song cache that switchThread reads back.
 */
package app.comments

import android.content.Context
import androidx.compose.ui.graphics.Color
import app.analytics2.AnalyticsEvents
import app.analytics2.TelemetryHub
import app.AppServices
import app.analytics.PageTracker
import app.home2.Song
import app.resources.ResourceIds
import app.share.result.AppError
import app.share.result.Result2
import community.CommunityRepliesPage
import community.LikeStatus
import community.TextLengthCounter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CommentManager(
    context: Context,
    private val scope: CoroutineScope,
    val state: CommentPanelState,
    private val host: CommentHost,
) {
    /**
     * Only the application context is kept; it is passed to the toCommentPageUi and toCommentUi
     * conversions, so the manager does not hold the caller's context.
     */
    private val appContext = context.applicationContext
    /**
     * Returns the requested song (inputHint), not state.threadId, which names the song whose list
     * is currently shown.
     */
    val threadId: String?
        get() = state.inputHint

    /**
     * Returns early when already on songId, so repeated loads of the same song keep the list.
     * Otherwise it drops the reply target, draft text, in-flight reply flags and page-load flag
     * before refilling items.
     */
    private fun switchThread(songId: String?) {
        if (state.threadId == songId) return
        state.threadId = songId
        state.selected = null
        state.text = ""
        state.flags.clear()
        state.isRefreshing = false
        state.items.clear()

        // Restore the cached page of this song if there is one.
        val snapshot = songId?.let { state.cache[it] }
        // A cached snapshot brings back the list, total, paging cursor and the has-more flag,
        // which is stored in isVisible.
        if (snapshot != null) {
            state.items.addAll(snapshot.comments)
            state.commentCount = snapshot.count
            state.anchorId = snapshot.nextCursor
            state.isVisible = snapshot.hasMore
        } else {
            state.anchorId = null
            state.isVisible = false
            // With no cache, the total comes from host.restorePosition using state.position, which
            // startThread set from the song's known count; a null song gives 0.
            state.commentCount = songId?.let { host.restorePosition(it, state.position) } ?: 0
        }
    }

    fun loadComments(force: Boolean = false) {
        val targetSongId = state.inputHint
        // Computed before switchThread, which changes threadId; true means this song's list was
        // already showing.
        val switchedOnly = state.threadId == targetSongId
        switchThread(targetSongId)
        if (targetSongId == null) {
            state.isLoading = false
            return
        }
        // && binds tighter than ||: skip when a load for this same song is running, or when not
        // forced and the song was already shown. For example, a force=false call while the list is
        // displayed does nothing.
        if (state.isLoading && state.sourceTag == targetSongId || !force && switchedOnly) return

        // Each launched load takes a new revision number. If load A gets 5 and load B gets 6, A's
        // late reply sees 5 != 6 and is discarded.
        val generation = ++state.revision
        state.sourceTag = targetSongId
        state.isLoading = true
        scope.launch {
            when (
                val result = AppServices.instance.communityRepository.listComments(targetSongId, null, COMMENT_PAGE_SIZE, COMMENT_SORT)
            ) {
                is Result2.Success -> if (generation == state.revision && state.threadId == targetSongId && state.inputHint == targetSongId) {
                    // The first page replaces the list, and distinctBy keeps only the first
                    // comment for each id.
                    state.items.clear()
                    val payload = result.value
                    val loaded = payload.comments.map {
                        it.toCommentPageUi(appContext, host::localized, ::isCreator)
                    }
                    state.items.addAll(loaded.distinctBy(AppComment::commentId))
                    state.commentCount = payload.totalCount
                    state.anchorId = payload.nextCursor
                    state.isVisible = payload.hasMore
                    host.notifyCommentCount(targetSongId, payload.totalCount)
                    saveThreadState()
                }

                is Result2.Failure -> Unit
            }
            // Only the latest request may clear the loading state.
            if (generation == state.revision) {
                state.isLoading = false
                state.sourceTag = null
            }
        }
    }

    /**
     * A page is fetched only when there is a shown thread, a cursor, more pages (isVisible), and
     * neither the first load nor another page load (isRefreshing) is running.
     */
    fun loadMoreComments() {
        val targetSongId = state.threadId ?: return
        val cursor = state.anchorId?.takeIf {
            state.isVisible && !state.isLoading && !state.isRefreshing
        } ?: return
        state.isRefreshing = true
        scope.launch {
            when (
                val result = AppServices.instance.communityRepository.listComments(targetSongId, cursor, COMMENT_PAGE_SIZE, COMMENT_SORT)
            ) {
                is Result2.Success -> if (state.threadId == targetSongId && state.inputHint == targetSongId) {
                    // seen.add returns false for ids already present, so the filter drops comments
                    // already shown and also duplicates inside the new page.
                    val seen = state.items.mapTo(LinkedHashSet(), AppComment::commentId)
                    val payload = result.value
                    val loaded = payload.comments.map {
                        it.toCommentPageUi(appContext, host::localized, ::isCreator)
                    }
                    state.items.addAll(loaded.filter { seen.add(it.commentId) })
                    state.anchorId = payload.nextCursor
                    state.isVisible = payload.hasMore
                    saveThreadState()
                }

                is Result2.Failure -> Unit
            }
            // switchThread already cleared isRefreshing on a thread change; this check keeps a
            // stale page from clearing the flag of a load started for the new thread.
            if (state.threadId == targetSongId) state.isRefreshing = false
        }
    }

    /**
     * state.flags marks roots whose reply load is in flight; a true entry makes further taps
     * return at once.
     */
    fun expandReplies(rootCommentId: String) {
        if (state.flags[rootCommentId] == true) return
        val targetSongId = state.threadId ?: return
        val parent = state.items.firstOrNull { it.commentId == rootCommentId } ?: return
        logEvent("expand", targetSongId, rootCommentId)
        val cursor = parent.repliesNextCursor
        // With a cursor and more replies pending, the page is appended to the replies shown.
        // Otherwise the first page is fetched and replaces them, keeping only this session's own
        // replies.
        val mergeWithLocalReplies = cursor != null && parent.repliesHaveMore
        state.flags[rootCommentId] = true

        scope.launch {
            when (
                val result = AppServices.instance.communityRepository.listReplies(rootCommentId, cursor, REPLY_PAGE_SIZE)
            ) {
                is Result2.Success -> if (state.threadId == targetSongId && state.inputHint == targetSongId) {
                    updateComment(rootCommentId) { it.buildReplies(result.value, mergeWithLocalReplies) }
                    saveThreadState()
                }

                is Result2.Failure -> host.showError(host.localized(ResourceIds.repliesLoadFailed))
            }
            // Reset after success or failure, even after a thread switch; switchThread has already
            // cleared the map in that case.
            state.flags[rootCommentId] = false
        }
    }

    fun onInputFocus() {
        val targetSongId = state.inputHint ?: return
        logEvent("input_focus", targetSongId, count = state.text.length)
    }

    /**
     * A song without a known comment count starts at 0.
     */
    fun startThreadForSong(song: Song) {
        startThread(song.songId, song.userId, song.commentCount ?: 0)
    }

    fun startThread(songId: String?, creatorId: String?, currentCount: Int) {
        state.inputHint = songId
        // The creator id is trimmed, and a blank id becomes null, so isCreator matches no one.
        state.anchor = creatorId?.trim()?.takeIf(String::isNotEmpty)
        state.position = currentCount
        state.page = null
        state.isSheetOpen = true
        // force=true refetches even when the same song's list is already showing.
        loadComments(force = true)
    }

    fun requireLogin() {
        host.isLoggedIn()
    }

    /**
     * A blank id is never the current user; isOtherUser below is its exact complement, returning
     * true for a blank id.
     */
    fun isCurrentUser(userId: String): Boolean =
        userId.isNotBlank() && userId == host.currentUserId()

    fun isOtherUser(userId: String): Boolean =
        userId.isBlank() || userId != host.currentUserId()

    fun setReplyTarget(targetId: String, rootCommentId: String, author: String) {
        // The stored target makes submitComment send a reply to targetId under rootCommentId
        // instead of a new comment.
        state.selected = Renderer(targetId, rootCommentId, author)
    }

    fun vote(targetId: String, rootCommentId: String) {
        // The set of pending ids keeps a second tap from sending another request.
        if (!host.isLoggedIn() || !state.seenIds.add(targetId)) return

        // The current like state comes from the root comment itself or from its reply with
        // targetId. If neither is found, the pending id is released and nothing is sent.
        val parentComment = state.items.firstOrNull { it.commentId == rootCommentId }
        val currentState = parentComment?.let {
            if (targetId == rootCommentId) it.liked else it.replies.firstOrNull { reply -> reply.id == targetId }?.liked
        } ?: run {
            state.seenIds.remove(targetId)
            return
        }
        val targetSongId = state.threadId
        if (targetSongId != null) {
            // The event is named for the action taken: "dislike" when the target was already
            // liked. The parent id is logged only for replies.
            logEvent(
                if (currentState) "dislike" else "like",
                targetSongId,
                targetId,
                rootCommentId.takeIf { it != targetId },
            )
        }
        scope.launch {
            try {
                when (
                    val result = AppServices.instance.communityRepository.toggleLike(
                        commentId = targetId,
                        isLike = !currentState,
                    )
                ) {
                    is Result2.Success -> {
                        // The server's LikeStatus replaces the local count and flag rather than
                        // flipping them locally.
                        updateComment(rootCommentId) { it.applyVote(targetId, rootCommentId, result.value) }
                        saveThreadState()
                    }

                    is Result2.Failure -> host.showError(host.localized(ResourceIds.likeFailed))
                }
            } finally {
                // finally releases the pending id on success, failure or cancellation, so the
                // target can be voted on again.
                state.seenIds.remove(targetId)
            }
        }
    }

    fun deleteComment(targetId: String, rootCommentId: String) {
        if (!host.isLoggedIn()) return
        val targetSongId = state.threadId ?: return
        logEvent("delete", targetSongId, targetId, rootCommentId.takeIf { it != targetId })
        scope.launch {
            when (val result = AppServices.instance.communityRepository.deleteComment(targetId)) {
                is Result2.Success -> if (state.threadId != targetSongId || state.inputHint != targetSongId) {
                    Unit
                } else {
                    // A deleted root comment also takes its replies, unless the server reports the count.
                    val removedCount = (if (targetId != rootCommentId) {
                        1
                    } else {
                        1 + (state.items.firstOrNull { it.commentId == rootCommentId }?.replyCount ?: 0)
                    }).takeIf { result.value.count <= 0 } ?: result.value.count
                    // A root comment leaves the list; a reply is removed from its parent through
                    // dropReplies.
                    if (targetId == rootCommentId) {
                        state.items.removeAll { it.commentId == rootCommentId }
                    } else {
                        updateComment(rootCommentId) { it.dropReplies(removedCount, targetId) }
                    }
                    // The total is clamped at 0 so an over-estimate cannot make it negative.
                    state.commentCount = maxOf(state.commentCount - removedCount, 0)
                    host.notifyCommentCount(targetSongId, state.commentCount)
                    saveThreadState()
                }

                is Result2.Failure -> host.showError(host.localized(ResourceIds.deleteFailed))
            }
        }
    }

    /**
     * Clears the sheet and request fields but leaves threadId, items and cache, so the next
     * startThread can restore or refetch.
     */
    fun resetComposer() {
        state.isSheetOpen = false
        state.selected = null
        state.inputHint = null
        state.anchor = null
        state.position = 0
        state.page = null
    }

    fun clearReplyTarget() {
        state.selected = null
    }

    /**
     * toList stores a separate list, so later edits to state.items do not change the cached
     * snapshot.
     */
    fun saveThreadState() {
        val targetSongId = state.threadId ?: return
        state.cache[targetSongId] = CachedCommentPage(
            count = state.commentCount,
            comments = state.items.toList(),
            nextCursor = state.anchorId,
            hasMore = state.isVisible,
        )
    }

    /**
     * An empty id never matches, even when no creator is set and anchor is null.
     */
    fun isCreator(userId: String): Boolean = userId.isNotEmpty() && userId == state.anchor

    private fun logEvent(
        action: String,
        songId: String,
        targetId: String? = null,
        parentId: String? = null,
        count: Int? = null,
    ) = TelemetryHub.instance.track(
        AnalyticsEvents.commentAction(songId, action, targetId, parentId, count),
    )

    fun submitComment() {
        val text = state.text.trim()
        // The trimmed text must pass the length check and the user must be logged in; otherwise
        // nothing happens and the draft stays.
        if (!TextLengthCounter.isWithinLimit(text) || !host.isLoggedIn()) return
        val targetSongId = state.inputHint
        val target = state.selected
        if (targetSongId != null) {
            logEvent(
                if (target == null) "submit" else "reply",
                targetSongId,
                parentId = target?.targetId,
                count = text.length,
            )
        }

        // With no song and a reply target set, nothing is added and the draft text stays.
        if (targetSongId == null) {
            // Without a song the comment is only added locally.
            if (target == null) {
                state.items.add(
                    0,
                    AppComment(
                        commentId = "local-${System.currentTimeMillis()}",
                        userId = host.currentUserId(),
                        userName = host.localized(ResourceIds.currentUserName),
                        text = text,
                        time = host.localized(ResourceIds.justNow),
                        likeCount = 0,
                        liked = false,
                        replyCount = 0,
                        replies = emptyList(),
                        avatarUrl = null,
                        primaryColor = Color(0xFFC2704A),
                        secondaryColor = Color(0xFF5E2E22),
                    ),
                )
                state.commentCount += 1
                state.text = ""
            }
            return
        }

        // This submit event is sent only for song-bound comments, tagged with the current page
        // name.
        TelemetryHub.instance.track(
            AnalyticsEvents.commentSubmit(
                songId = targetSongId,
                source = "comment",
                sourcePage = PageTracker.instance.currentPageName,
            ),
        )
        // The target was read before launch, so changing the reply target during the request does
        // not change what is sent.
        scope.launch {
            if (target == null) {
                postComment(targetSongId, text)
            } else {
                sendReply(targetSongId, text, target)
            }
        }
    }

    private suspend fun postComment(targetSongId: String, text: String) {
        when (
            val result = AppServices.instance.communityRepository.addComment(targetSongId, text)
        ) {
            is Result2.Success -> if (state.threadId == targetSongId && state.inputHint == targetSongId) {
                val submitted = result.value.toCommentPageUi(appContext, host::localized, ::isCreator)
                // Creator comments go first, other new comments right after the creator's ones.
                val insertIndex = when {
                    submitted.creator -> 0
                    else -> state.items.indexOfFirst { !it.creator }.takeIf { it >= 0 }
                        ?: state.items.size
                }
                // For example, with items [creator, creator, other], a non-creator comment goes to
                // index 2; if every item is a creator comment, it goes at the end.
                state.items.add(insertIndex, submitted)
                state.commentCount += 1
                host.notifyCommentCount(targetSongId, state.commentCount)
                state.text = ""
                state.submissionCount += 1
                // state.page gets the new comment's id; startThread and resetComposer clear it.
                state.page = submitted.commentId
                saveThreadState()
            }

            is Result2.Failure -> {
                // An unauthorized error shows the login message; other errors show their display
                // message, or a generic failure text when it has none.
                val rawMessage = if (result.error is AppError.UnauthorizedError) {
                    host.localized(ResourceIds.loginRequired)
                } else {
                    (result.error.toDisplayError().message ?: host.localized(ResourceIds.commentFailed))
                }
                host.showError(rawMessage)
            }
        }
    }

    private suspend fun sendReply(
        targetSongId: String,
        text: String,
        target: Renderer,
    ) {
        when (
            val result = AppServices.instance.communityRepository.addReply(target.targetId, text)
        ) {
            is Result2.Success -> if (state.threadId == targetSongId && state.inputHint == targetSongId) {
                // The target's author is passed as fallbackName only when replying to a reply.
                // isSessionNew marks the reply as added here, which buildReplies preserves.
                val submitted = result.value.toCommentUi(
                    context = appContext,
                    localized = host::localized,
                    isCreator = ::isCreator,
                    fallbackName = target.author.takeIf { target.targetId != target.rootCommentId },
                ).copy(isSessionNew = true)
                updateComment(target.rootCommentId) { comment ->
                    val sessionReplies = comment.replies.filterNot { it.id == submitted.id }
                    // Creator replies go first, other new replies right after the creator's ones.
                    val insertIndex = if (submitted.isCreator) {
                        0
                    } else {
                        sessionReplies.indexOfFirst { !it.isCreator }.takeIf { it >= 0 } ?: sessionReplies.size
                    }
                    comment.copy(
                        replyCount = maxOf(comment.replyCount + 1, comment.replies.size + 1),
                        replies = sessionReplies.toMutableList().also { it.add(insertIndex, submitted) },
                    )
                }
                state.commentCount += 1
                host.notifyCommentCount(targetSongId, state.commentCount)
                state.text = ""
                // Unlike postComment, a successful reply also clears the reply target.
                state.selected = null
                state.submissionCount += 1
                saveThreadState()
            }

            is Result2.Failure -> {
                val rawMessage = if (result.error is AppError.UnauthorizedError) {
                    host.localized(ResourceIds.loginRequired)
                } else {
                    (result.error.toDisplayError().message ?: host.localized(ResourceIds.replyFailed))
                }
                host.showError(rawMessage)
            }
        }
    }

    /**
     * Does nothing when the id is no longer in the list, for example after a delete or a thread
     * switch.
     */
    private fun updateComment(targetId: String, transform: (AppComment) -> AppComment) {
        val index = state.items.indexOfFirst { it.commentId == targetId }
        if (index >= 0) state.items[index] = transform(state.items[index])
    }

    private fun AppComment.dropReplies(removedCount: Int, targetReplyId: String): AppComment =
        copy(
            replyCount = maxOf(replyCount - removedCount, 0),
            replies = replies.filterNot { it.id == targetReplyId },
        )

    /**
     * When targetId is the root, the root's like fields change; otherwise only the matching reply
     * does, and the other replies stay as they are.
     */
    private fun AppComment.applyVote(
        targetId: String,
        parentId: String,
        status: LikeStatus,
    ): AppComment = if (targetId == parentId) {
        copy(likeCount = status.likeCount, liked = status.isLiked)
    } else {
        copy(replies = replies.map { reply ->
            if (reply.id == targetId) reply.copy(likeCount = status.likeCount, liked = status.isLiked) else reply
        })
    }

    private fun AppComment.buildReplies(page: CommunityRepliesPage, append: Boolean): AppComment {
        // A loaded reply keeps the session flag if it was already added locally.
        val loaded = page.replies.map { incoming ->
            val alreadyShown = replies.firstOrNull { it.id == incoming.commentId && it.isSessionNew }
            incoming.toCommentUi(appContext, host::localized, ::isCreator)
                .copy(isSessionNew = alreadyShown != null)
        }
        // Appending puts the page after the replies shown. A fresh page comes first, followed by
        // this session's own replies.
        val ordered = if (append) replies + loaded else {
            (loaded + replies.filter(AppReply::isSessionNew))
        }
        // distinctBy keeps the first copy, so the shown reply wins when appending and the loaded
        // one wins otherwise. Groups are ordered creator, session-new, then the rest, each keeping
        // its order: [a, C, n] with creator C and session-new n becomes [C, n, a].
        val normalized = ordered.distinctBy(AppReply::id).let { comments ->
            comments.filter(AppReply::isCreator) +
                comments.filter { !it.isCreator && it.isSessionNew } +
                comments.filter { !it.isCreator && !it.isSessionNew }
        }
        // replyCount never goes below the number of replies now held.
        return copy(
            replyCount = maxOf(replyCount, normalized.size),
            replies = normalized,
            repliesNextCursor = page.nextCursor,
            repliesHaveMore = page.hasMore,
        )
    }
}

// Page sizes and order sent with every comment and reply list request.
private const val COMMENT_PAGE_SIZE = 20
/**
 * Used only by expandReplies.
 */
private const val REPLY_PAGE_SIZE = 20
/**
 * Passed only to listComments; listReplies takes no sort.
 */
private const val COMMENT_SORT = "hot"
