package app.comments

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import community.ReportTarget
import community.ReportTarget2

// Compose-observed properties render through recomposition; the plain `var`s are
// read from listeners and lambdas at event time.
internal class CommentPanelState {
    // the rendered comments
    val items = mutableStateListOf<AppComment>()

    /**
     * A plain map, so changes here don't trigger recomposition, unlike flags.
     */
    val cache = mutableMapOf<String, CachedCommentPage>()

    val flags = mutableStateMapOf<Any, Any?>()

    // every rendered item id (comment and nested reply); not cleared by reset()
    val seenIds = mutableSetOf<String>()

    var commentCount by mutableStateOf(0)
    var text by mutableStateOf("") // the input text
    var isLoading by mutableStateOf(false)
    var isRefreshing by mutableStateOf(false)
    var isVisible by mutableStateOf(false)
    var selected by mutableStateOf<Renderer?>(null)
    var inputHint by mutableStateOf<String?>(null)
    var isSheetOpen by mutableStateOf(false)

    var threadId: String? = null
    var sourceTag: String? = null
    var revision = 0L // bumped on every reset
    var anchorId: String? = null
    var anchor by mutableStateOf<String?>(null)
    var submissionCount by mutableStateOf(0)
    var position: Int = 0
    var page by mutableStateOf<String?>(null)
    var title: String? = null
    /**
     * seenIds and position survive a reset. Because revision only grows, work started
     * before a reset can tell it is stale.
     */
    fun reset() {
        items.clear()
        cache.clear()
        flags.clear()
        text = ""
        selected = null
        threadId = null
        sourceTag = null
        revision += 1
        anchor = null
        title = null
        commentCount = 0
        isLoading = false
        isRefreshing = false
        isVisible = false
        anchorId = null
        isSheetOpen = false
        submissionCount = 0
        page = null
        inputHint = null
    }

    // Comment-sheet target for a comment or reply id; the author is taken from the matching
    // comment, else from the matching reply.
    fun reportTarget(targetId: String): ReportTarget {
        // Iterate a copy so both lookups see one list. A replies match is used only when no
        // top-level comment has the id. The author is null when neither matches.
        val snapshot = items.toList()
        val authorId = snapshot.firstOrNull { it.commentId == targetId }?.userId
            ?: snapshot.flatMap { it.replies }.firstOrNull { it.id == targetId }?.userId
        return ReportTarget(ReportTarget2.Comment, targetId, authorId, "comment_sheet")
    }
}
