package music.create

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * User-action surface of the Create flow; each action is forwarded to the [LyricsViewModel].
 * [stateFlow] is the shared UI state; [eventFlow] carries one-shot events (see [CreateEvent]).
 */
class CreateActions(private val viewModel: LyricsViewModel) {

    /**
     * Both flows are read once, at construction, from the view model. Collectors see the view
     * model's own state and effects.
     */
    val stateFlow: StateFlow<CreateState> = viewModel.state
    val eventFlow: SharedFlow<CreateEvent> = viewModel.effects

    /** @see LyricsViewModel.onIntent — submits the given request. */
    fun submitRequest(request: CreateSongRequest) = viewModel.onIntent(CreateAction.SubmitRequest(request))

    /** Cancel a job by its id. */
    fun cancelJob(jobId: String) = viewModel.onIntent(CreateAction.Cancel(jobId))

    /** Request a refresh. */
    fun refresh() = viewModel.onIntent(CreateAction.Refresh)

    /** Set the enabled flag. */
    fun setEnabled(enabled: Boolean) = viewModel.onIntent(CreateAction.SetEnabled(enabled))

    /** Update the submission policy. */
    fun updatePolicy(policy: StreamingGenerationPolicy) = viewModel.onIntent(CreateAction.UpdatePolicy(policy))

    fun retry() = viewModel.dispose()
}
