/*
 * Waits, looks up the anchor's laid-out item, scrolls to that item's top minus a fraction of its
 * height, then reports whether the scroll settled.
 */
package app.lyrics

import androidx.compose.foundation.ScrollState
import app.playback2.TimedLyricDisplayRow
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

// Scrolls the anchor row into place and reports an error message, or null on success.
internal suspend fun scrollToAnchor(
    itemsByIndex: Map<Int, CommentMapper>,
    anchor: TimedLyricDisplayRow,
    onResult: (String?) -> Unit,
    fraction: Float,
    scrollState: ScrollState
) {
    delay(450)
    val item = itemsByIndex[anchor.lyricIndex]
    if (item == null) {
        onResult("Lyrics anchor is not laid out")
        return
    }
    // For example, top 500, height 80 and fraction 0.5 give 460, clamped into 0..maxValue.
    val target = (item.top - item.height * fraction).roundToInt().coerceIn(0, scrollState.maxValue)
    scrollState.scrollTo(target)
    // A final position more than 2 px from the target yields the message; otherwise onResult gets
    // null.
    onResult("Lyrics scroll did not settle".takeIf { abs(scrollState.value - target) > 2 })
}
