package music.create

/**
 * The intents [LyricsViewModel.onIntent] handles.
 */
sealed class CreateAction {
    /** The user switched streaming on or off. */
    data class StreamingToggled(val enabled: Boolean) : CreateAction()

    /** A new streaming policy arrived. */
    data class PolicyChanged(val policy: StreamingGenerationPolicy) : CreateAction()

    /** The flow finished; the streaming switch returns to the policy default. */
    data object Finish : CreateAction()

    /** Submit [request] for generation. */
    data class Submit(val request: CreateSongRequest) : CreateAction()

    /** The job [id] was selected, which stops its polling. */
    data class SelectLyrics(val id: String) : CreateAction()
}
