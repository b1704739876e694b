package lyricslist

import android.os.SystemClock
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.lyrics.LyricsBrowseSummary
import app.lyrics.PlaybackState
import app.lyrics.ScrollAnchor
import app.playback2.TimedLyricDisplayRow
import kotlin.math.roundToInt

/**
 * Timed lyrics that follow playback. The active row is highlighted while its song is the current
 * one, and the list scrolls it to [alignment] until the user drags the list; from then on it stays
 * where the user left it for this [sessionKey]. A tap on a row re-enables following. With
 * [playableScroll] rows are tappable and hand their row to [onLineTap]. When the session ends
 * (a new key or leaving composition) the browse statistics go to [onScrollChange].
 */
@Composable
fun LyricsList(
    rows: List<TimedLyricDisplayRow>,
    activeIndex: Int,
    playbackMode: PlaybackState,
    sessionKey: String,
    autoFollow: Boolean,
    emptyText: String,
    onLineTap: (TimedLyricDisplayRow) -> Unit,
    alignment: ScrollAnchor,
    modifier: Modifier = Modifier,
    playableScroll: Boolean = false,
    onRequest: () -> Unit = {},
    onScrollChange: (LyricsBrowseSummary) -> Unit = {},
) {
    if (rows.isEmpty()) {
        // Nothing to follow: the empty text hands a tap back to the caller.
        Box(modifier = modifier.clickable(onClick = onRequest), contentAlignment = Alignment.Center) {
            Text(text = emptyText, color = Color.White.copy(alpha = 0.7f), fontSize = 15.sp)
        }
        return
    }
    val listState = rememberLazyListState()
    val isDragged by listState.interactionSource.collectIsDraggedAsState()
    var following by remember(sessionKey) { mutableStateOf(autoFollow) }
    var scrollCount by remember(sessionKey) { mutableIntStateOf(0) }
    var maxLine by remember(sessionKey) { mutableIntStateOf(0) }
    var maxDepthPct by remember(sessionKey) { mutableIntStateOf(0) }
    val latestRows by rememberUpdatedState(rows)

    // Every drag counts once and stops following for the rest of the session.
    LaunchedEffect(isDragged) {
        if (isDragged) {
            scrollCount += 1
            following = false
        }
    }
    // The deepest row seen (by lyric index) and the deepest scroll position as a percentage.
    LaunchedEffect(listState, sessionKey) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .collect { lastVisible ->
                val currentRows = latestRows
                if (lastVisible >= 0 && currentRows.isNotEmpty()) {
                    maxLine = maxOf(maxLine, currentRows.getOrNull(lastVisible)?.lyricIndex ?: lastVisible)
                    val percent = ((lastVisible + 1) * 100f / currentRows.size).roundToInt().coerceIn(0, 100)
                    maxDepthPct = maxOf(maxDepthPct, percent)
                }
            }
    }
    LaunchedEffect(activeIndex, following, alignment) {
        if (following && activeIndex in rows.indices) {
            val offset = if (alignment == ScrollAnchor.Center) {
                -listState.layoutInfo.viewportSize.height / 2
            } else {
                0
            }
            listState.animateScrollToItem(activeIndex, offset)
        }
    }
    val latestOnScrollChange by rememberUpdatedState(onScrollChange)
    DisposableEffect(sessionKey) {
        val startedAt = SystemClock.elapsedRealtime()
        onDispose {
            latestOnScrollChange(
                LyricsBrowseSummary(
                    maxLine,
                    maxDepthPct,
                    (SystemClock.elapsedRealtime() - startedAt) / 1000L,
                    scrollCount,
                    scrollCount > 0,
                ),
            )
        }
    }

    val textAlign = if (alignment == ScrollAnchor.Center) TextAlign.Center else TextAlign.Start
    LazyColumn(state = listState, modifier = modifier.testTag("lyrics_list")) {
        itemsIndexed(rows, key = { index, row -> "${row.lyricIndex}:$index" }) { index, row ->
            val active = index == activeIndex && playbackMode != PlaybackState.Other
            val rowModifier = Modifier
                .fillMaxWidth()
                .then(
                    if (playableScroll && !row.isTag) {
                        Modifier.clickable {
                            following = true
                            onLineTap(row)
                        }
                    } else {
                        Modifier
                    },
                )
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .testTag("feed_lyrics_line")
            Text(
                text = row.text,
                modifier = rowModifier,
                color = if (active) Color.White else Color.White.copy(alpha = 0.5f),
                fontSize = 16.sp,
                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                lineHeight = 24.sp,
                textAlign = textAlign,
            )
        }
    }
}
