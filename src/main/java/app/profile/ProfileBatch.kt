/*
 * Manages a profile song list with paged loading, multi-selection, a batch update of the selected
 * songs and concurrent downloads, publishing all data through one state flow and short feedback
 * through a buffered event flow. Each public call reads the current state, returns early when
 * loading, busy or closed, then updates state and launches work on one supervisor scope. A
 * generation counter that each submission increments lets page loads drop responses requested
 * before the submission. Both closeVisit and onCleared set the closed flag, but closeVisit leaves
 * the scope alive while a submission is running, and that submission's finally block cancels it.
 */
package app.profile

import app.logging.BillingLoggers
import app.logging.Logger
import app.share.result.Result2
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** 个人页批量选择、批量提交与下载的状态管理。 */
class ProfileBatch(
    private val repository: ProfileRepository,
    val offline: Boolean,
    dispatcher: CoroutineDispatcher,
    private val logger: Logger = BillingLoggers.defaultLogger(),
) {
    /**
     * Wraps a SongRepository in RepositoryAdapter and runs all work on Dispatchers.Main.
     */
    constructor(repository: SongRepository, offline: Boolean) : this(RepositoryAdapter(repository), offline, kotlinx.coroutines.Dispatchers.Main)

    /**
     * With a SupervisorJob, one failing child does not cancel its siblings or the scope. Once the
     * scope is cancelled, later launches start already cancelled.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val mutableState = MutableStateFlow(ProfileBatchManagementState())
    /** 列表、选择和下载进度的状态快照。 */
    val state: StateFlow<ProfileBatchManagementState> = mutableState.asStateFlow()
    /**
     * The 8 extra slots let tryEmit succeed while subscribers are slow. When the buffer is full,
     * tryEmit returns false and the feedback is dropped.
     */
    private val events = MutableSharedFlow<ProfileBatchFeedback>(extraBufferCapacity = 8)
    /** 仅承载短暂界面反馈；数据变化必须通过 [state] 消费。 */
    val eventFlow: SharedFlow<ProfileBatchFeedback> = events.asSharedFlow()

    private var loadJob: Job? = null
    private var downloadJob: Job? = null
    private var fileSaver: FileSaver? = null
    /**
     * Incremented only by submitMutation. fetchPage compares it after the response to spot loads
     * that overlapped a submission.
     */
    private var generation = 0
    private var closed = false

    /** 从头重新拉取列表；加载中、忙碌或已关闭时忽略。 */
    fun refresh() {
        log("refresh")
        // A refresh passes a null cursor with replace=true, so the first page replaces the list.
        if (mutableState.value.isLoading || mutableState.value.isBusy || closed) return; fetchPage(null, true)
    }

    /** 按当前 nextCursor 追加下一页。 */
    fun loadMore() {
        log("loadMore")
        val current = mutableState.value
        // Before the first load the cursor is null and the page is appended. After that, paging
        // continues only while nextCursor is non-null.
        if (!current.isLoading && !closed && !current.isBusy && (!current.hasLoaded || current.nextCursor != null)) {
            fetchPage(current.nextCursor, false)
        }
    }

    /** 关闭本次访问：取消加载与下载并清空列表和选择；没有提交在进行时同时取消作用域。 */
    fun closeVisit() {
        log("closeVisit")
        closed = true
        loadJob?.cancel()
        cancelDownload()
        mutableState.update { it.copy(songs=emptyList(), selectedSongIds=emptyList(), failedDownloadIds=emptyList()) }
        // While a submission is in flight the scope stays alive so it can finish. Its finally
        // block then cancels the scope because closed is already true.
        if (!mutableState.value.isMutating) scope.cancel()
    }

    /** 进入或退出选择态，并以单次 mutation 同时清空选择、进度和批量错误。 */
    fun setSelectionMode(active: Boolean) {
        log("setSelectionMode selecting=$active")
        if (mutableState.value.isBusy || closed) return
        mutableState.update { it.copy(isSelecting=active, selectedSongIds=emptyList(), downloadCompleted=0, downloadTotal=0, failedDownloadIds=emptyList()) }
    }

    /** 切换列表中某首歌曲的选中状态；最多选中 20 首。 */
    fun toggleSelection(songId: String) {
        log("toggleSelection")
        val current = mutableState.value
        // Ids that are not in the loaded list are ignored.
        if (!current.isSelecting || current.isBusy || closed || (current.songs.none { it.songId == songId })) return
        if (songId in current.selectedSongIds) {
            mutableState.update { it.copy(selectedSongIds=it.selectedSongIds - songId) }
        } else if (current.selectedSongIds.size == 20) {
            events.tryEmit(ProfileBatchFeedback("selection_limit")) // 已选满 20 首时只发出提示。
        } else {
            mutableState.update { it.copy(selectedSongIds=it.selectedSongIds + songId) }
        }
    }

    /** 对当前选择发起批量提交；完成后移除成功的歌曲并重新拉取列表。 */
    fun submitMutation(onResult: (ProfileBatchMutationResult) -> Unit) {
        log("submitMutation")
        val snapshot = mutableState.value
        if (!snapshot.isSelecting || snapshot.isBusy || snapshot.selectedSongIds.isEmpty() || closed) return
        val selected = snapshot.selectedSongIds.toList()
        // Bumping the generation and cancelling the load stop any page request started earlier
        // from overwriting the list after the submission.
        generation++
        loadJob?.cancel()
        mutableState.update { it.copy(isLoading=false, isMutating=true) }
        scope.launch {
            try {
                // On success, only requested ids that also appear in the response count as
                // acknowledged. On failure nothing is removed, but the selection is still cleared
                // below.
                val succeeded = when (
                    val response = repository.updateBatch(songIds=selected, targetPublic=offline)
                ) {
                    is Result2.Success -> selected.filter { it in response.value }
                    is Result2.Failure -> emptyList()
                }
                coroutineContext.ensureActive() // 作用域已取消时不再发布结果。
                val outcome = ProfileBatchMutationResult(published=offline, requestedIds=selected, acknowledgedIds=succeeded)
                // Acknowledged songs are removed and selection mode is left. For example,
                // selecting [a, b, c] and getting back {a, c} keeps only b in the list.
                mutableState.update { current ->
                    val retained = current.songs.filterNot { it.songId in succeeded }
                    current.copy(songs=retained, selectedSongIds=emptyList(), isSelecting=false, isMutating=false, downloadCompleted=0, downloadTotal=0, failedDownloadIds=emptyList())
                }
                // This refresh is skipped if the visit was closed meanwhile.
                onResult(outcome); refresh()
            } finally {
                // Runs on cancellation too, so a closeVisit that arrived during the submission
                // still tears down the scope.
                if (closed) scope.cancel()
            }
        }
    }

    /** 下载所选歌曲，或重试上次下载失败的歌曲。 */
    fun download(watermark: String, fileSaver: FileSaver, retryFailed: Boolean) {
        log("download retry=$retryFailed")
        val current = mutableState.value
        if (!current.isSelecting || current.isBusy || closed) return
        val songs = current.filterSongs(retryFailed); if (songs.isEmpty()) return
        // Counts requested ids that filterSongs did not return. For example, 5 ids yielding 4
        // songs gives skipped = 1. The saver is kept so cancelDownload can cancel it.
        val skipped = (if (retryFailed) current.failedDownloadIds else current.selectedSongIds).size - songs.size; this.fileSaver = fileSaver
        mutableState.update { it.copy(isDownloading=true, downloadCompleted=0, downloadTotal=songs.size, failedDownloadIds=emptyList()) }
        downloadJob = scope.launch {
            // With 10 songs, all 10 async tasks start but at most 3 hold a permit at once.
            val limit = Semaphore(3) // 最多同时下载 3 首。
            val results = songs.map { song ->
                async {
                    limit.withPermit {
                        // The path stays null when the lookup fails, the url is null or saving
                        // throws, and a null path marks the song as failed.
                        var path: String? = null
                        try {
                            when (val response = repository.fetchDownloadInfo(song.songId, watermark)) {
                                is Result2.Failure -> Unit
                                is Result2.Success -> {
                                    val url = response.value.url
                                    if (url != null) {
                                        val name = FileNameFormatter.buildFileName(response.value.title.ifBlank { song.title }, "MP3", response.value.authorNickname)
                                        path = fileSaver.save(song.songId, url, name)
                                    }
                                }
                            }
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so the generic catch below cannot swallow
                            // it and keep the task running.
                            throw e
                        } catch (e: Exception) {
                            // 单首失败只记为未下载，不影响其余歌曲。
                        }
                        // A cancelled download stops here before it adds to the progress count.
                        coroutineContext.ensureActive()
                        mutableState.update { state -> state.copy(downloadCompleted=state.downloadCompleted+1) }
                        song.songId to path
                    }
                }
            }.awaitAll()
            // The ids with a null path become the set that download(retryFailed=true) works from.
            mutableState.update { it.copy(isDownloading=false, failedDownloadIds=results.filter { result -> result.second == null }.map { result -> result.first }) }
            val succeededCount = results.count { it.second != null }
            val failedCount = results.count { it.second == null }
            // emit suspends instead of dropping when the buffer is full. The first saved path is
            // reported, or orEmpty when no song was saved.
            events.emit(ProfileBatchFeedback("download_result", succeededCount, failedCount, skipped, results.firstNotNullOfOrNull { it.second }.orEmpty())); this@ProfileBatch.fileSaver = null
        }
    }

    /** 取消下载任务和保存器，并结束下载状态。 */
    fun cancelDownload() {
        log("cancelDownload")
        // This is safe to call when nothing is running, and it always clears isDownloading.
        downloadJob?.cancel(); fileSaver?.cancel(); fileSaver = null; mutableState.update { it.copy(isDownloading=false) }
    }

    /** 释放时取消全部加载和下载，并重置状态。 */
    fun onCleared() {
        log("onCleared")
        closed = true
        cancelDownload()
        scope.cancel()
        // The state is reset after the scope is cancelled, so no later update from a child can
        // overwrite it.
        mutableState.value = ProfileBatchManagementState()
    }

    private fun log(operation: String) = logger.log("ProfileBatch", operation)

    private fun fetchPage(cursor: String?, replace: Boolean) {
        val requestGeneration = generation
        mutableState.update { it.copy(isLoading=true, hasLoadError=false) }
        loadJob = scope.launch {
            val response = repository.fetchFiltered(targetPublic=offline, cursor=cursor)
            // A closed visit or a changed generation discards the response without clearing
            // isLoading. submitMutation has already reset isLoading in that case.
            if (closed || generation != requestGeneration) return@launch // 已关闭或期间发起过提交时丢弃过期结果。
            when (response) {
                is Result2.Failure -> mutableState.update { it.copy(isLoading=false, hasLoadError=true) }
                is Result2.Success -> mutableState.update { current ->
                    val replacementBase = if (replace) (if (response.value.nextCursor == null) emptyList() else current.songs.filter { it.songId in current.selectedSongIds }) else current.songs
                    val combined = if (replace) response.value.items + replacementBase else replacementBase + response.value.items
                    // availableIds is built before blank ids and duplicates are removed.
                    // distinctBy keeps the first copy, so fresh items win on refresh and existing
                    // items win when appending.
                    val availableIds = combined.mapTo(mutableSetOf()) { it.songId }; val withoutDuplicates = combined.filter { it.songId.isNotBlank() }.distinctBy { it.songId }
                    // 与请求游标相同的 nextCursor 视为没有下一页。
                    current.copy(songs=withoutDuplicates, isLoading=false, hasLoaded=true, hasLoadError=false, nextCursor=response.value.nextCursor?.takeIf { it != cursor }, selectedSongIds=current.selectedSongIds.filter { it in availableIds }, failedDownloadIds=current.failedDownloadIds.filter { it in availableIds })
                }
            }
        }
    }
}
