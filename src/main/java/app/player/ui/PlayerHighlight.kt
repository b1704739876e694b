package app.player.ui

import androidx.compose.runtime.compositionLocalOf
import song.content.SongContentSnapshot

/** The status of the recommendation pager page being drawn; null outside a pager page. */
val LocalPlayerHighlight = compositionLocalOf<PageItemStatus?> { null }

/**
 * Where playback of a recommended song starts: the first time the lyric line sung most often (the
 * chorus) begins. Songs without timed lyrics, or whose lines never repeat, start at 0. Of lines
 * repeated equally often, the one sung first wins.
 */
fun computeHighlightPosition(snapshot: SongContentSnapshot): Long {
    val lines = snapshot.timedLyrics.orEmpty().filter { it.text.isNotBlank() }
    val counts = lines.groupingBy { it.text.trim() }.eachCount()
    val chorus = counts.entries.maxByOrNull { it.value } ?: return 0L
    if (chorus.value < 2) return 0L
    return lines.first { it.text.trim() == chorus.key }.startMs.coerceAtLeast(0L)
}
