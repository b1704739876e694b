package app.profile

import app.playback2.TimedLyricSentence
import song.content.SongTimedLyricLine

/** Turns song-content lyric lines into the timed lyric sentences the songs carry. */
internal object ImageRequestFactory {
    /** Null stays null; each line keeps its start, end and text. */
    fun parseTimedLyrics(lines: List<SongTimedLyricLine>?): List<TimedLyricSentence>? =
        lines?.map { TimedLyricSentence(startMs = it.startMs, endMs = it.endMs, text = it.text) }
}
