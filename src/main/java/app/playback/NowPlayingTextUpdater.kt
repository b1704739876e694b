/*
 * Pure functions that derive the next NowPlayingText from the current one, trimming text with
 * QueueUtils.normalizeText so blank text counts as none. In startLoading, applyFallbackText and
 * applyError, existing non-blank text is kept and forces Content.
 */
package app.playback

/**
 * Mutation engine for [NowPlayingText] transitions.
 */
internal object NowPlayingTextUpdater {
    fun startLoading(current: NowPlayingText): NowPlayingText {
        val keptText = QueueUtils.normalizeText(current.text)
        if (keptText != null) return NowPlayingText(text = keptText, state = LyricsState.Content)
        // Empty stays Empty; a text already resolved as absent is not put back into Loading.
        return if (current.state == LyricsState.Empty) {
            NowPlayingText(text = null, state = LyricsState.Empty)
        } else {
            NowPlayingText(text = null, state = LyricsState.Loading)
        }
    }

    fun applyFallbackText(current: NowPlayingText, fallbackText: String?): NowPlayingText {
        val keptText = QueueUtils.normalizeText(current.text)
        if (keptText != null) return NowPlayingText(text = keptText, state = LyricsState.Content)

        // A blank or null fallback returns current unchanged, so Loading stays Loading.
        val normalizedFallback = QueueUtils.normalizeText(fallbackText) ?: return current
        return NowPlayingText(text = normalizedFallback, state = LyricsState.Content)
    }

    fun applyError(current: NowPlayingText): NowPlayingText {
        val keptText = QueueUtils.normalizeText(current.text)
        return if (keptText != null) {
            NowPlayingText(text = keptText, state = LyricsState.Content)
        } else {
            NowPlayingText(text = null, state = LyricsState.Error)
        }
    }

    fun resolveText(current: NowPlayingText, text: String?): NowPlayingText {
        // New text wins over old; if both are blank, e.g. "  " and null, the result is Empty, not
        // Error.
        val normalized = QueueUtils.normalizeText(text) ?: QueueUtils.normalizeText(current.text)
        return if (normalized != null) {
            NowPlayingText(text = normalized, state = LyricsState.Content)
        } else {
            NowPlayingText(text = null, state = LyricsState.Empty)
        }
    }
}
