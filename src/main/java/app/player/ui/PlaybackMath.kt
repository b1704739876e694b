/*
 * Pure helpers for recommendation views: choosing the previous, current and next lyric lines at a
 * position, mapping a width to a size, clamping offsets and formatting counts.
 */
package app.player.ui

import app.playback2.TimedLyricSentence
import app.playback2.TimelineSearch

object PlaybackMath {
    /**
     * Maps width linearly and clamps it, so 640 or less gives 12, 812 or more gives 62, and 726
     * gives 37.
     */
    fun mapWidthToSize(width: Float): Float = (((width - 640f) / 172f).coerceIn(0f, 1f) * 50f) + 12f

    fun buildPlaybackState(
        timeline: List<TimedLyricSentence>,
        positionMs: Long,
        isInstrumental: Boolean
    ): RecommendationLyricsPresentation {
        if (isInstrumental) return RecommendationLyricsPresentation(isVisible = true, isInstrumental = true)
        if (timeline.isEmpty()) return RecommendationLyricsPresentation(isVisible = false)

        val exactIndex = TimelineSearch.findIndex(timeline, positionMs)
        // With no exact match, a position at or after the last line's start shows the last line;
        // any other miss falls back to the first line.
        val activeIndex = when {
            exactIndex >= 0 -> exactIndex
            positionMs >= timeline.last().startMs -> timeline.lastIndex
            else -> 0
        }

        return RecommendationLyricsPresentation(
            isVisible = true,
            previous = timeline.getOrNull(activeIndex - 1)?.text,
            current = timeline[activeIndex].text,
            next = timeline.getOrNull(activeIndex + 1)?.text
        )
    }

    fun filterTimeline(
        timeline: List<TimedLyricSentence>?,
        isInstrumental: Boolean?
    ): List<TimedLyricSentence> = if (isInstrumental == true) emptyList() else TimelineSearch.normalize(timeline.orEmpty())

    /**
     * Never negative: for example, 10, 3, 5, 1 gives 7 minus 4, which is 3.
     */
    fun clampedDifference(first: Int, second: Int, third: Int, fourth: Int): Int {
        return (first - second - (third - fourth)).coerceAtLeast(0)
    }

    fun passThrough(value: Boolean): Boolean = value

    fun shouldShow(visible: Boolean, hidden: Boolean): Boolean = visible && !hidden
    fun clampedOffset(first: Int, second: Int, third: Int, fourth: Int): Int = (second - third + fourth - first).coerceAtLeast(0)

    fun formatCount(count: Int?): String? = count?.let { value ->
        when {
            // Integer division truncates before the decimal step, so 12345 gives "1.2w" and 1999
            // gives "1.9k".
            value >= 10_000 -> "${value / 1000 / 10.0}w"
            value >= 1000 -> "${value / 100 / 10.0}k"
            else -> value.toString()
        }
    }
}
