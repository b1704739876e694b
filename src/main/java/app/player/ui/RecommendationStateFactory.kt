package app.player.ui

/** Factory for recommendation-page derived state. */
object RecommendationStateFactory {
    /** Computes whether this page is the played page and its clamped playback position. */
    fun createState(
        pageSongId: String?,
        playingSongId: String?,
        currentSongId: String?,
        positionMillis: Long,
    ): RecommendationPlaybackFrame {
        // A null page id never matches, even when the playing and current ids are both null.
        val isPlayingPage = pageSongId != null && pageSongId == playingSongId && pageSongId == currentSongId
        // Other pages report zero, and negative positions clamp to zero.
        return RecommendationPlaybackFrame(
            isPlayingPage,
            if (isPlayingPage) positionMillis.coerceAtLeast(0L) else 0L,
        )
    }
}
