package app.comments

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.share.result.AppError
import app.share.result.Result2
import community.InboxMessage
import community.MessageRepository
import dialog.ErrorMapper
import dialog.LoadState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The message centre: whether its screen is open, the inbox messages loaded page by page, and
 * their read state. Reads are shown at once and then sent to the server.
 */
class MessageCenterViewModel(
    private val repository: MessageRepository,
) : ViewModel() {
    var loadState: LoadState by mutableStateOf(LoadState.Loading)
        private set

    /** Newest first, as the server pages them. */
    val messages: SnapshotStateList<InboxMessage> = mutableStateListOf()

    /** The message centre is open above the shell. */
    var commentPanelPending: Boolean by mutableStateOf(false)
        private set

    private var loadJob: Job? = null
    private var nextPage: Int = 1
    private var hasMore: Boolean = false

    fun isOpen(): Boolean = commentPanelPending

    /** Opens the message centre and loads the inbox from its first page. */
    fun showNotifications() {
        commentPanelPending = true
        restart()
    }

    fun close() {
        commentPanelPending = false
    }

    /** Drops the loaded messages and loads the first page again. */
    fun restart() {
        loadJob?.cancel()
        messages.clear()
        nextPage = 1
        hasMore = false
        loadState = LoadState.Loading
        loadJob = viewModelScope.launch { loadPage(1) }
    }

    /** Loads the page after the last loaded one, if the server has more. */
    fun loadMore() {
        if (!hasMore || loadJob?.isActive == true) return
        val page = nextPage
        loadJob = viewModelScope.launch { loadPage(page) }
    }

    private suspend fun loadPage(page: Int) {
        when (val result = repository.listInbox(page, PAGE_SIZE)) {
            is Result2.Success -> {
                val loaded = result.value
                // Messages already shown are not added twice when pages shift between requests.
                val seen = messages.mapTo(mutableSetOf()) { it.msgBizId }
                messages.addAll(loaded.messages.filter { seen.add(it.msgBizId) })
                hasMore = loaded.hasMore
                nextPage = page + 1
                loadState = if (messages.isEmpty()) LoadState.Empty else LoadState.Content
            }
            is Result2.Failure -> {
                // A failed later page keeps what is shown; a failed first page shows the error.
                if (messages.isEmpty()) {
                    loadState = if (result.error is AppError.UnauthorizedError) {
                        LoadState.Empty
                    } else {
                        ErrorMapper.toErrorKind(result.error)
                    }
                }
            }
        }
    }

    /** Marks one message read, locally first; an already read or unknown message sends nothing. */
    fun markAsRead(msgBizId: String) {
        val index = messages.indexOfFirst { it.msgBizId == msgBizId }
        if (index < 0 || messages[index].isRead) return
        messages[index] = messages[index].copy(isRead = true, readTimeMs = System.currentTimeMillis())
        viewModelScope.launch { repository.markRead(listOf(msgBizId)) }
    }

    /** Marks every message read. Returns false when none was unread, and then sends nothing. */
    fun markAllAsRead(): Boolean {
        if (messages.none { !it.isRead }) return false
        val now = System.currentTimeMillis()
        messages.forEachIndexed { index, message ->
            if (!message.isRead) messages[index] = message.copy(isRead = true, readTimeMs = now)
        }
        viewModelScope.launch { repository.markRead(null) }
        return true
    }

    /** Cancels a running page load; what is shown stays. */
    fun stopRefreshing() {
        loadJob?.cancel()
        loadJob = null
    }

    /** Forgets the signed-out account's messages; the next open loads again. */
    fun reset() {
        loadJob?.cancel()
        loadJob = null
        messages.clear()
        nextPage = 1
        hasMore = false
        loadState = LoadState.Loading
        commentPanelPending = false
    }

    /** Clears the local message data, as on sign-out. */
    fun dispose() {
        reset()
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
