package app.playback2

/**
 * Lookups over a timed-lyric timeline.
 */
object TimelineSearch {
    /**
     * Keeps only sentences with a start time and some text, in start order. Decoded sentences
     * without a time carry -1, so they are dropped here.
     */
    fun normalize(timeline: List<TimedLyricSentence>): List<TimedLyricSentence> =
        timeline.filter { it.startMs >= 0L && it.text.isNotBlank() }.sortedBy { it.startMs }

    /**
     * Index of the sentence playing at [positionMs]: the last one starting at or before it, as
     * long as its end (when known) is still ahead. Returns -1 before the first sentence and in
     * the gap after a sentence's end.
     */
    fun findIndex(timeline: List<TimedLyricSentence>, positionMs: Long): Int {
        val index = timeline.indexOfLast { it.startMs in 0L..positionMs }
        if (index < 0) return -1
        val sentence = timeline[index]
        return if (sentence.endMs <= sentence.startMs || positionMs < sentence.endMs) index else -1
    }
}
