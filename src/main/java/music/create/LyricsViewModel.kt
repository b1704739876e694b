/*
 * Drives a song-creation screen from a single CreateState flow: onIntent either adjusts the
 * streaming settings or submits a request. A submission is validated, admitted only when no other
 * is in progress, and sent to the repository on a background scope. On success it starts a polling
 * coroutine that refreshes the job every five seconds until the job finishes, the user selects it,
 * or a newer job replaces it. Results and errors that happen once go out through a small event
 * flow. dispose cancels the scope, and with it any submit or poll still running.
 */
package music.create

import app.coroutines.CoroutineDispatchers
import app.coroutines.DefaultDispatchers
import app.share.result.DisplayError
import app.share.result.ErrorCode
import app.share.result.Result2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.SupervisorJob

/**
 * 歌词ViewModel类
 * 用于管理UI状态流，提交生成请求并轮询生成任务状态
 *
 * @property repository 数据仓库，用于提交生成请求和查询生成任务
 * @property _uiState 可变UI状态流，保存当前UI状态
 * @property uiState 只读UI状态流，供UI订阅
 * @property _events 一次性事件流，用于打开结果URL及错误提示
 * @property events 一次性事件流对外分发类型
 * @property scope 协程作用域，用于管理异步任务生命周期
 * @property pollJob 轮询任务，用于定期检查生成任务状态
 * @property currentSelectedJobId 当前选中的生成任务ID，选中后停止轮询
 */
class LyricsViewModel(
    private val repository: CreateRepository,
    dispatchers: CoroutineDispatchers = DefaultDispatchers,
) {
    /**
     * SupervisorJob keeps one failing child, such as a poll, from cancelling the scope and the
     * other coroutines in it.
     */
    private val scope = CoroutineScope(dispatchers.default + SupervisorJob())
    private val _uiState = MutableStateFlow(CreateState())
    val uiState: StateFlow<CreateState> = _uiState.asStateFlow()
    /**
     * The buffer of 4 with DROP_OLDEST means tryEmit never suspends or fails. Because replay is
     * zero, events emitted while nothing collects are lost.
     */
    private val _events = MutableSharedFlow<CreateEvent>(
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<CreateEvent> = _events.asSharedFlow()

    /**
     * Written both from onIntent callers and from coroutines on the default dispatcher, hence
     * volatile.
     */
    @Volatile private var pollJob: Job? = null
    /**
     * Once this holds a job id, polling for that id stops and is not restarted. Each new submit
     * resets it to null.
     */
    @Volatile private var currentSelectedJobId: String? = null

    /**
     * 处理UI发出的意图（intent），根据不同类型的intent执行相应操作
     * @param intent CreateAction类型的意图，表示用户操作
     */
    fun onIntent(intent: CreateAction) {
        when (intent) {
            is CreateAction.StreamingToggled -> setHasChanges(intent.enabled)
            is CreateAction.PolicyChanged -> applyStatus(intent.policy)
            is CreateAction.Finish -> finishSubmit()
            is CreateAction.Submit -> submitForm(intent.request)
            is CreateAction.SelectLyrics -> selectLyricsId(intent.id)
        }
    }

    /**
     * 提交表单
     * @param request CreateSongRequest类型的生成请求，包含提示词等信息
     */
    private fun submitForm(request: CreateSongRequest) {
        // The streaming mode is read from state at submit time, so toggles made later do not
        // change a submission already in flight.
        submitRequest(
            CreateSubmission(
                request = request.normalize(),
                mode = _uiState.value.resolveStreamingConfig(),
            ),
        )
    }

    /**
     * 选中当前生成任务，选中后停止轮询
     * @param id String类型的生成任务ID，仅与当前任务ID一致时生效
     */
    private fun selectLyricsId(id: String) {
        // Ignored when there is no job or the id belongs to another job, so a stale selection
        // cannot stop the current poll.
        val currentJob = _uiState.value.job ?: return
        if (currentJob.jobId != id) return
        currentSelectedJobId = id
        // Cancels the running poll. The poll loop also checks currentSelectedJobId, so a poll that
        // is starting at this moment exits as well.
        pollJob?.cancel()
        pollJob = null
    }

    /**
     * 将流式开关恢复为策略默认值，并清除用户的选择标记
     */
    private fun finishSubmit() {
        // The switch is on only when the policy is enabled and defaults to on. For example,
        // enabled=true with defaultEnableStream=false gives off.
        _uiState.update { current ->
            current.copy(
                streamingEnabled = current.streamingPolicy.enabled &&
                    current.streamingPolicy.defaultEnableStream,
                hasStreamingSelection = false,
            )
        }
    }

    /**
     * 在流式可用时设置流式开关，并标记用户已做选择
     * @param enabled Boolean类型的标志，表示是否启用流式
     */
    private fun setHasChanges(enabled: Boolean) {
        _uiState.update { current ->
            if (!current.isStreamingAvailable) return@update current
            current.copy(
                streamingEnabled = enabled,
                hasStreamingSelection = true,
            )
        }
    }

    /**
     * 应用流式生成策略
     * @param policy StreamingGenerationPolicy类型的策略，包含是否启用及默认开关等信息
     */
    private fun applyStatus(policy: StreamingGenerationPolicy) {
        _uiState.update { current ->
            if (!policy.enabled) {
                current.copy(
                    streamingPolicy = policy,
                    streamingEnabled = false,
                    hasStreamingSelection = false,
                )
            } else {
                current.copy(
                    streamingPolicy = policy,
                    streamingEnabled = if (current.hasStreamingSelection) {
                        current.streamingEnabled
                    } else {
                        policy.defaultEnableStream
                    },
                )
            }
        }
    }

    /**
     * 若当前未在提交中，则原子地进入提交状态并清空任务和错误
     * @return 成功进入提交状态时返回true
     */
    private fun tryBeginSubmit(): Boolean {
        // Retries when another update changed the state between the read and compareAndSet, so two
        // concurrent submits cannot both pass.
        while (true) {
            val current = _uiState.value
            // A second submit while one is running is dropped silently, with no event.
            if (current.isSubmitting) {
                return false
            }
            // Clearing the job and error here keeps the previous result off screen while the new
            // request is pending.
            val next = current.copy(job = null, isSubmitting = true, errorMessage = null)
            if (_uiState.compareAndSet(current, next)) {
                return true
            }
        }
    }

    /**
     * 校验并提交生成请求
     * @param submission CreateSubmission类型的提交内容，包含生成请求及流式配置
     */
    private fun submitRequest(submission: CreateSubmission) {
        val request = submission.request
        // A blank prompt is accepted only in custom mode. Validation runs before tryBeginSubmit,
        // so a rejected request leaves state untouched.
        if (request.prompt.isBlank() && !request.customMode) {
            _events.tryEmit(ErrorEvent(DisplayError(ErrorCode.PROMPT_EMPTY)))
            return
        }
        // For example, a prompt of 5001 characters, or a batchSize of 0 or 5, is rejected.
        if (request.prompt.length > 5000 || request.batchSize !in 1..4) {
            _events.tryEmit(ErrorEvent(DisplayError(ErrorCode.GENERIC_VALIDATION)))
            return
        }
        if (!tryBeginSubmit()) {
            return
        }
        // The old poll is stopped and the selection cleared, so the coming job is free to be
        // polled.
        pollJob?.cancel()
        currentSelectedJobId = null
        scope.launch {
            // The tracker id links this start to the later accepted or failed call.
            val generationId = GenerationTracker.startGen(submission)
            when (val result = repository.create(submission)) {
                is Result2.Success -> {
                    // The submission's mode overwrites whatever the repository returned.
                    // restartPolling reapplies it to every polled copy.
                    val job = result.value.copy(submitMode = submission.mode)
                    GenerationTracker.onSubmitAccepted(
                        generationId,
                        job.jobId,
                        job.tracks.size,
                        job.tracks.map { it.id },
                    )
                    // State must hold the new job before polling starts, because the poll loop
                    // stops as soon as state's jobId differs from its own.
                    _uiState.update { current -> current.copy(job = job, isSubmitting = false) }
                    restartPolling(job.jobId, job.submitMode)
                }
                is Result2.Failure -> {
                    GenerationTracker.onSubmitFailed(generationId, result.error)
                    // The error is mapped once, and the same DisplayError goes both into state and
                    // into the event.
                    val displayError = ErrorMapper.mapError(result.error)
                    _uiState.update { current -> current.copy(job = null, isSubmitting = false, errorMessage = displayError) }
                    _events.tryEmit(ErrorEvent(displayError))
                }
            }
        }
    }

    /**
     * 重新启动生成任务状态轮询
     * @param jobId String类型的生成任务ID，表示要轮询的任务
     * @param submitMode GenerationSubmitMode类型的提交模式，写回轮询得到的任务
     */
    private fun restartPolling(jobId: String, submitMode: GenerationSubmitMode) {
        // The previous poll is cancelled in every case, even when the new poll never starts.
        pollJob?.cancel()
        if (currentSelectedJobId == jobId) {
            pollJob = null
            return
        }
        // Starting lazily lets pollJob be assigned, and selection rechecked, before the body can
        // run.
        val nextPollJob = scope.launch(start = CoroutineStart.LAZY) {
            if (currentSelectedJobId == jobId) {
                return@launch
            }
            // Reset after each successful poll, so a later run of failures is reported again.
            var reportedError = false
            if (!isActive || currentSelectedJobId == jobId) {
                return@launch
            }
            // The first query comes one full interval after the submit is accepted, which is 5 s.
            delay(POLL_INTERVAL_MS)
            while (true) {
                if (!isActive || currentSelectedJobId == jobId) {
                    break
                }
                when (val pollResult = repository.getJob(jobId)) {
                    is Result2.Success -> {
                        if (!isActive) break
                        // A newer submission replaced or cleared the job, so this loop stops
                        // rather than overwrite it with stale data.
                        if (_uiState.value.job?.jobId != jobId) break
                        val updatedJob = pollResult.value.copy(submitMode = submitMode)
                        _uiState.update { current -> current.copy(job = updatedJob) }
                        // A result URL is opened only when status is Succeeded and the URL is
                        // non-null. Any other finished status just ends polling.
                        if (updatedJob.isFinished) {
                            updatedJob.resultUrl?.takeIf { updatedJob.status == GenerationJobStatus.Succeeded }?.let {
                                _events.tryEmit(OpenResult(it))
                            }
                            break
                        }
                        reportedError = false
                    }

                    is Result2.Failure -> {
                        if (!isActive) break
                        if (_uiState.value.job?.jobId != jobId) break
                        // 连续失败只提示一次
                        if (!reportedError) {
                            // Errors are reported once per run of consecutive failures. Polling
                            // keeps going after a failure.
                            _events.tryEmit(ErrorEvent(pollResult.error.toDisplayError()))
                            reportedError = true
                        }
                    }
                }
                // Skips the wait when the job was cancelled or selected, so the loop exits at
                // once.
                if (isActive && currentSelectedJobId != jobId) {
                    delay(POLL_INTERVAL_MS)
                }
            }
        }
        // selectLyricsId may have run between the earlier check and this assignment and cancelled
        // only the old job. The recheck below catches that case.
        pollJob = nextPollJob
        if (currentSelectedJobId == jobId) {
            nextPollJob.cancel()
            // Clears the field only if no other restart has already replaced it with its own job.
            if (pollJob === nextPollJob) {
                pollJob = null
            }
        } else {
            nextPollJob.start()
        }
    }

    /**
     * 清理ViewModel的资源
     */
    fun dispose() {
        // Cancels the submit and poll coroutines that are still running.
        scope.cancel()
    }

    companion object {
        /**
         * 5,000 ms, used both for the first wait and between polls.
         */
        private const val POLL_INTERVAL_MS = 5_000L
    }
}
