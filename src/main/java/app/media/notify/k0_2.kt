/*
 * Tracks which lyric line is current for one track: setTrackId or setTimeline choose the track,
 * update finds the line for a playback time and reports whether it moved, and getLineText rereads
 * that line.
 */
package app.media.notify

import app.playback2.TimedLyricSentence
import app.playback2.TimelineSearch

class LyricTracker {
    private var trackId: String? = null
    private var timeline: List<TimedLyricSentence> = emptyList()
    /**
     * Int.MIN_VALUE marks no line yet, so the first update after a reset reports changed unless
     * findIndex returns that same value.
     */
    private var index: Int = Int.MIN_VALUE

    fun setTrackId(trackId: String) {
        // The same id keeps the loaded timeline and index.
        if (this.trackId == trackId) return
        this.trackId = trackId
        timeline = emptyList()
        index = Int.MIN_VALUE
    }

    fun setTimeline(trackId: String, timeline: List<TimedLyricSentence>) {
        this.trackId = trackId
        this.timeline = TimelineSearch.normalize(timeline)
        index = Int.MIN_VALUE
    }

    fun reset() {
        trackId = null
        timeline = emptyList()
        index = Int.MIN_VALUE
    }

    fun getLineText(value: String?): String? {
        if (value != trackId) return null
        return timeline.getOrNull(index)?.text
    }

    fun update(value: String?, absoluteMs: Long): SystemMediaLyricUpdate {
        if (value == null || value != trackId) {
            return SystemMediaLyricUpdate(changed = false, subtitle = null)
        }
        val nextIndex = TimelineSearch.findIndex(timeline, absoluteMs)
        val changed = nextIndex != index
        index = nextIndex
        return SystemMediaLyricUpdate(changed = changed, subtitle = timeline.getOrNull(nextIndex)?.text)
    }

    private companion object
}
