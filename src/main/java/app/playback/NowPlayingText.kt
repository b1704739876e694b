package app.playback

/**
 * Now-playing text together with its loading state.
 */
data class NowPlayingText(
    val text: String? = null,
    val state: LyricsState = LyricsState.Idle
) {
    /**
     * Prints both fields so the text and the state show up together in logs.
     */
    override fun toString(): String = "NowPlayingTextResource(text=$text, state=$state)"
}
