package app.profile

import app.logging.BillingLoggers
import app.logging.Logger

/**
 * Merges [SongPlaybackDetail] into [PublishSongFormData] for publish prefill.
 */
object PublishSongMerger {

    private val logger: Logger = BillingLoggers.instance()

    private fun String?.firstNonBlank(fallback: String?): String? =
        when {
            !isNullOrBlank() -> this
            // When both values are blank, the result is null, so a blank fallback field comes back
            // as null.
            !fallback.isNullOrBlank() -> fallback
            else -> null
        }

    /**
     * @param playback remote song detail for the matching [PublishSongFormData.songId], if loaded.
     * Non-blank fields of [playback] take precedence over those of [fallback]; the song id is kept.
     */
    fun mergeWith(fallback: PublishSongFormData, playback: SongPlaybackDetail?): PublishSongFormData {
        val coverMediaIdCandidate =
            playback?.coverMediaId.firstNonBlank(fallback.coverMediaId)
        // A failure while logging is swallowed so it never stops the merge.
        runCatching {
            logger.d(
                "PublishSongForm",
                "merge: songId=${fallback.songId}, hasPlayback=${playback != null}, coverFilled=${!coverMediaIdCandidate.isNullOrBlank()}"
            )
        }
        if (playback == null) return fallback
        // If both titles are blank, the fallback title is kept even when blank, since title cannot
        // be null.
        val title = playback.title.firstNonBlank(fallback.title) ?: fallback.title
        return fallback.copy(
            title = title,
            prompt = playback.prompt.firstNonBlank(fallback.prompt),
            lyrics = playback.lyrics.firstNonBlank(fallback.lyrics),
            coverUrl = playback.coverUrl.firstNonBlank(fallback.coverUrl),
            coverMediaId = coverMediaIdCandidate,
        )
    }
}
