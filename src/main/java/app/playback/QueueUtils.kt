package app.playback

import app.playback2.TimedLyricSentence
import app.playback2.TimelineSearch

internal object QueueUtils {
    /**
     * Null, empty and whitespace-only input all become null. Otherwise the value comes back
     * trimmed, e.g. "  a " gives "a".
     */
    fun normalizeText(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * The timed sentences among [segments], normalized; other elements are skipped and null gives
     * an empty list.
     */
    fun timedSentences(segments: List<*>?): List<TimedLyricSentence> =
        TimelineSearch.normalize(segments.orEmpty().filterIsInstance<TimedLyricSentence>())

    /**
     * Index of the sentence active at [positionMs].
     *
     * A position before the first sentence is clamped to the first sentence.
     */
    fun indexAt(timeline: List<TimedLyricSentence>, positionMs: Long): Int {
        val idx = TimelineSearch.findIndex(timeline, positionMs)
        if (idx >= 0) return idx
        // The clamp needs a non-empty timeline, since first() would throw on an empty one.
        if (timeline.isNotEmpty() && positionMs < timeline.first().startMs) return 0
        // Any other miss is returned unchanged and is still negative here.
        return idx
    }
}
