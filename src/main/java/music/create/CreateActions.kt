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

    /** Selects the lyrics with this id. */
    fun selectLyrics(jobId: String) = lyricsViewModel.onIntent(CreateAction.SelectLyrics(jobId))

    /** Finishes the flow. */
    fun finish() = lyricsViewModel.onIntent(CreateAction.Finish)

    /** Turns streaming generation on or off. */
    fun setStreamingEnabled(enabled: Boolean) = lyricsViewModel.onIntent(CreateAction.StreamingToggled(enabled))

    /** Update the submission policy. */
    fun updatePolicy(policy: StreamingGenerationPolicy) = lyricsViewModel.onIntent(CreateAction.PolicyChanged(policy))

    fun dispose() = lyricsViewModel.dispose()
}
