package music.create

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * User-action surface of the Create flow; each action is forwarded to the [LyricsViewModel].
 * [stateFlow] is the shared UI state; [eventFlow] carries one-shot events (see [CreateEvent]).
 */
class CreateActions(private val lyricsViewModel: LyricsViewModel) {

    /**
     * Both flows are read once, at construction, from the view model. Collectors see the view
     * model's own state and effects.
     */
    val stateFlow: StateFlow<CreateState> = lyricsViewModel.uiState
    val eventFlow: SharedFlow<CreateEvent> = lyricsViewModel.events

    /** @see LyricsViewModel.onIntent — submits the given request. */
    fun submitRequest(request: CreateSongRequest) = lyricsViewModel.onIntent(CreateAction.Submit(request))

    /** Cancel a job by its id. */
    fun cancelJob(jobId: String) = lyricsViewModel.onIntent(CreateAction.SelectLyrics(jobId))

    /** Request a refresh. */
    fun refresh() = lyricsViewModel.onIntent(CreateAction.Finish)

    /** Set the enabled flag. */
    fun setEnabled(enabled: Boolean) = lyricsViewModel.onIntent(CreateAction.StreamingToggled(enabled))

    /** Update the submission policy. */
    fun updatePolicy(policy: StreamingGenerationPolicy) = lyricsViewModel.onIntent(CreateAction.PolicyChanged(policy))

    fun retry() = lyricsViewModel.dispose()
}
