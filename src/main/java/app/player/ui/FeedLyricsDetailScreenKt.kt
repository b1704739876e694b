/*
 * Renders the feed's playback summary card and the full-screen lyrics pane for a song, and routes
 * their taps, drags and scroll reports to the playback coordinator, the lyrics source and
 * analytics. AppFeedLyricsDetailScreen chooses which song to show. AppFeedLyricsPane reads lyrics
 * and player state from the dependencies and passes plain values down through
 * FeedLyricsPaneContent to the header and body composables. AppFeedPlaybackSummary merges the
 * coordinator's flows, an optional native snapshot and a highlight preview into one displayed
 * position. It also keeps its own expanded flag and scrub target, and both reset when the song id
 * changes.
 */
package app.player.ui

import app.analytics2.Analytics
import app.analytics2.AnalyticsEvents as LyricsEvents
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import common.PlainLyricsText
import dialog.pageInteraction as developerInteractions
import app.design.AppIcon
import app.design.BlurredCoverBackdrop
import app.design.IconType
import app.image.CachedAsyncImage as CoverImage
import app.playback2.TimedLyricDisplayRow as LyricsLine
import app.playback2.TimedLyricSentence
import app.lyrics.ScrollAnchor as LyricsAlignment
import app.lyrics.LyricsBrowseSummary
import lyricslist.LyricsList
import app.lyrics.PlaybackState as LyricsPlaybackMode
import app.home2.Song
import app.playback.LyricsState as LyricsLoadState
import app.playback.fromTrack
import app.playback.QueueUtils
import app.resources.AppStrings
import app.resources.DrawableIds
import app.resources.ResourceIds
import app.AppServices
import app.media.notify.NativePlaybackSnapshot as PlayerSnapshot
import kotlin.math.max

/**
 * Used as bottom padding under the lyrics list and plain lyrics text, not as the size of the back
 * button, which is 44 dp.
 */
private val backButtonSize = 40.dp

private val seekBoxSize = 44.dp

private val iconSize = 24.dp

private val trackThickness = 3.dp

private val smallSpacing = 14.dp

private val summaryPadding = 18.dp

/**
 * Full height of the seek area with default arguments: 24 + 44 = 68 dp.
 */
private val summaryHeight = iconSize + seekBoxSize

private val smallPadding = 4.dp

/**
 * Works out to (24 - 18) + 4 = 10 dp.
 */
private val summaryIconOffset = (iconSize - summaryPadding) + smallPadding

/**
 * Works out to 44 - 3 - 14 - 4 = 23 dp. It is subtracted again in the seek-area height, so passing
 * a lyricsHeight equal to this default leaves that area at summaryHeight.
 */
private val lyricsHeightDefault = seekBoxSize - trackThickness - smallSpacing - smallPadding

private val expandMinHeight = 44.dp

private val lyricFontSize = 14.sp

private val hintFontSize = 14.sp

private val makeSimilarFontSize = 14.sp

private val sidePadding = 16.dp

private val makeSimilarHeight = 32.dp

private val makeSimilarRowHeight = 20.dp

private val makeSimilarLineHeight = 20.sp

/**
 * Drops the platform font padding and centers text within its line height without trimming. The
 * make-similar label uses it so its 20 sp line sits centered in the 20 dp row.
 */
private val summaryTextStyle = TextStyle(
    platformStyle = PlatformTextStyle(false),
    lineHeightStyle = LineHeightStyle(
        LineHeightStyle.Alignment.Center,
        LineHeightStyle.Trim.None
    )
)

/**
 * A Song value is never treated as playing just because it was passed in. It counts as current
 * only when its songId equals the id reported by the native snapshot (useNativeSnapshot) or by
 * dependencies.playback.label. Otherwise duration falls back to the song's own metadata and
 * position is pinned to 0.
 */
@Composable
fun AppFeedPlaybackSummary(
    dependencies: FeedLyricsDetailDependencies,
    song: Song,
    prompt: String?,
    promptState: LyricsLoadState,
    modifier: Modifier = Modifier,
    onExpandClick: (() -> Unit)? = null,
    bottomPadding: Dp = 0.dp,
    useNativeSnapshot: Boolean = false,
    onSeekFinished: () -> Unit = { Unit },
    lyricsHeight: Dp = lyricsHeightDefault,
    lyricsBottomSpace: Dp = 0.dp,
    topPadding: Dp = 74.dp
) {
    // Both flows are collected as state, so any player update recomposes the card and recomputes
    // everything below.
    val playbackState = dependencies.playbackCoordinator.playbackFlow.collectAsState()
    val positionState = dependencies.playbackCoordinator.queueFlow.collectAsState()
    // The snapshot's contentId is used only in native mode. Otherwise the playback label
    // identifies the current item.
    val currentId = if (useNativeSnapshot) readLyricsRow(playbackState).contentId else dependencies.playback.label
    // Despite the name, this is true whenever the song is the current item, paused or not. A null
    // songId never matches.
    val isPlaying = song.songId != null && song.songId == currentId

    // The player's duration is preferred only when positive. For example, a current song whose
    // player still reports 0 shows song.durationMs, and a missing duration becomes 0.
    val durationMs = if (isPlaying) {
        if (dependencies.playback.durationMillis > 0L) dependencies.playback.durationMillis else orZero(song.durationMs)
    } else orZero(song.durationMs)

    val rawPositionMs = if (useNativeSnapshot) readLyricsRow(playbackState).positionMs else readPositionState(positionState)
    // Negative positions are clamped to 0, and a song that isn't current always shows 0.
    val positionMs = if (isPlaying) max(rawPositionMs, 0L) else 0L
    val markerMs = rememberSeekMarkerMs(song.songId)

    // A highlight preview exists only in native mode. With no known duration, both the marker and
    // the snapshot are passed as null, so the preview has nothing to seek within.
    val preview = if (useNativeSnapshot) {
        val snapshot = readLyricsRow(playbackState)
        rememberFeedHighlightPosition(
            song.songId,
            if (durationMs <= 0L) null else markerMs,
            if (durationMs > 0L) snapshot else null
        )
    } else {
        null
    }

    // Seeking is enabled only with a positive duration and non-blank id and audio URL. A song
    // missing any of these gets a disabled bar.
    val hasStream = durationMs > 0L && !song.songId.isNullOrBlank() && !song.audioUrl.isNullOrBlank()

    val previewHost = LocalFeedHighlightState.current
    // In non-native mode this stays null, so the key block below and the scrub-target memo never
    // reset on host changes.
    val previewKey = if (useNativeSnapshot) previewHost else null

    // Holds the scrub target while the user drags. Null means no drag is in progress. It is reset
    // when the song or preview host changes.
    val seekTarget = remember(song.songId, previewKey) { mutableStateOf<Long?>(null) }
    // Priority for the time label: drag target first, then the preview's delay, then the live
    // position.
    val displayedPositionMs = readSeekPosition(seekTarget) ?: preview?.delayMillis ?: positionMs

    // Collapsed by default and reset for each new song id.
    val expandedState = remember(song.songId) { mutableStateOf(false) }
    val scrollState = rememberScrollState(0)

    // A non-blank prompt always wins. Otherwise the load state picks the error, empty or loading
    // text, and any other state, including a blank loaded prompt, shows the loading string.
    val summaryText = when {
        prompt != null && prompt.isNotBlank() -> prompt
        promptState == LyricsLoadState.Error -> stringResource(ResourceIds.lyricsError)
        promptState == LyricsLoadState.Empty -> stringResource(ResourceIds.lyricsEmpty)
        else -> stringResource(ResourceIds.lyricsLoading)
    }

    // Runs whenever the flag flips. On collapse it resets the inner scroll, so the next expansion
    // starts at the first line instead of where the user left off.
    LaunchedEffect(isExpandedState(expandedState)) {
        if (!isExpandedState(expandedState)) {
            scrollState.scrollTo(0)
        }
    }

    // Expansion is drawn inline only when no onExpandClick is given. With a callback, the card
    // stays on one line and the caller handles expansion.
    val hasMultipleLines = onExpandClick == null && isExpandedState(expandedState)
    // Blank lines are dropped before picking the first line. For example, "a\n\nb" becomes "a…", a
    // single line shows without an ellipsis, and empty text yields "".
    val firstLine = remember(summaryText) {
        summaryText.lineSequence()
            .filter { line -> isNotBlankLine(line) }
            .toList()
    }.let { lines -> (lines.firstOrNull() ?: "") + if (lines.size > 1) "…" else "" }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .padding(top = topPadding, bottom = bottomPadding)
            .testTag("feed_playback_summary"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Top alignment is used only when expanded, so multi-line text grows downward instead of
        // pushing the title off-center.
        Row(
            verticalAlignment = if (hasMultipleLines) Alignment.Top else Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The whole title-and-summary area is the tap target. The minimum height keeps the
            // collapsed row at 44 dp even with short text.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .then(if (hasMultipleLines) Modifier else Modifier.heightIn(min = expandMinHeight))
                    .testTag("feed_playback_summary_expand")
                    .clickable {
                        // Does nothing for a blank prompt, which matches the more/less hint being
                        // hidden in that case.
                        toggleSummary(prompt, onExpandClick, expandedState)
                    },
                contentAlignment = Alignment.CenterStart
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        text = song.title,
                        modifier = Modifier.withTopStartLayout().testTag("feed_playback_title"),
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 18.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = TextStyle(platformStyle = PlatformTextStyle(false))
                    )
                    Spacer(Modifier.height(6.dp))
                    Row(
                        verticalAlignment = if (hasMultipleLines) Alignment.Top else Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(if (hasMultipleLines) Modifier else Modifier.heightIn(min = 16.dp))
                    ) {
                        // Collapsed shows one ellipsized line. Expanded shows the full text,
                        // wrapping and clipping inside the scroll box below.
                        Text(
                            text = if (hasMultipleLines) summaryText else firstLine,
                            color = Color(4286414205L),
                            fontSize = lyricFontSize,
                            lineHeight = 16.sp,
                            overflow = if (hasMultipleLines) TextOverflow.Clip else TextOverflow.Ellipsis,
                            softWrap = hasMultipleLines,
                            maxLines = if (hasMultipleLines) Int.MAX_VALUE else 1,
                            modifier = Modifier
                                .weight(1f, fill = false)
                                .then(
                                    if (hasMultipleLines) {
                                        // Caps expanded text at 48 dp, about three 16 sp lines at
                                        // default font scale. Anything longer scrolls inside
                                        // scrollState.
                                        Modifier.heightIn(max = 48.dp).verticalScroll(scrollState)
                                    } else {
                                        Modifier
                                    }
                                ),
                            style = TextStyle(platformStyle = PlatformTextStyle(true))
                        )
                        // Same non-blank check as toggleSummary, so the hint appears exactly when
                        // tapping can change anything.
                        if (!prompt.isNullOrBlank()) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start,
                                modifier = Modifier.padding(start = 8.dp)
                            ) {
                                // The label and the arrow's 180° rotation both follow
                                // hasMultipleLines. With an onExpandClick callback they always
                                // show the collapsed form.
                                Text(
                                    text = stringResource(if (hasMultipleLines) app.resources.R.string.feed_summary_less else AppStrings.more),
                                    color = Color(4286414205L),
                                    fontSize = hintFontSize,
                                    lineHeight = 16.sp,
                                    softWrap = false,
                                    maxLines = 1,
                                    style = TextStyle(platformStyle = PlatformTextStyle(false))
                                )
                                AppIcon(
                                    IconType.Down,
                                    12.dp,
                                    Modifier.padding(start = 3.dp).rotate(if (hasMultipleLines) 180f else 0f),
                                    Color(4286414205L)
                                )
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.width(24.dp))

            // Tapping calls dependencies.onMakeSimilar with the song id. A song without an id does
            // nothing.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(4293454056L))
                    .clickable { onMakeSimilarClick(dependencies, song) }
                    .height(makeSimilarHeight)
                    .padding(horizontal = sidePadding)
                    .testTag("feed_playback_make_similar"),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(ResourceIds.recreate),
                    modifier = Modifier.height(makeSimilarRowHeight),
                    color = Color(4280295716L),
                    fontSize = makeSimilarFontSize,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    lineHeight = makeSimilarLineHeight,
                    style = summaryTextStyle
                )
            }
        }

        // Grows and shrinks by the difference between lyricsHeight and its 23 dp default, plus any
        // extra bottom space. Default arguments give 68 dp.
        val seekAreaHeight = summaryHeight - lyricsHeightDefault + lyricsHeight + lyricsBottomSpace
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(seekAreaHeight),
            contentAlignment = Alignment.TopStart
        ) {
            // The seek bar is recreated when the preview host changes.
            key(previewKey) {
                // The bar gets the preview or live position, not the scrub target. The label row
                // below is what reflects the drag value.
                FeedLyricsSeekBar(
                    value = preview?.delayMillis ?: positionMs,
                    range = durationMs,
                    markerMs = markerMs ?: 0L,
                    songId = song.songId,
                    enabled = hasStream,
                    playbackPositionMs = if (isPlaying) positionMs else null,
                    onScrub = { value -> handleScrub(onSeekFinished, preview, seekTarget, value) },
                    onSeek = { value -> onSeekPositionChanged(preview, isPlaying, dependencies, song, value) },
                    height = seekAreaHeight,
                    bottomInset = lyricsBottomSpace
                )
            }

            // Time labels sit below the seek track inside the same box.
            Row(
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = iconSize + smallPadding + trackThickness + lyricsBottomSpace)
                    .height(smallSpacing)
            ) {
                // The label padding is 24 + 4 + 3 dp plus the bottom space, which is the bar's
                // track offset plus its thickness and a small gap, so the labels sit just under
                // the track.
                Text(
                    text = formatTime(displayedPositionMs),
                    color = Color(4286414205L),
                    fontSize = 11.sp,
                    lineHeight = 14.sp,
                    style = TextStyle(platformStyle = PlatformTextStyle(false))
                )
                Text(
                    text = formatTime(durationMs),
                    color = Color(4286414205L),
                    fontSize = 11.sp,
                    lineHeight = 14.sp,
                    style = TextStyle(platformStyle = PlatformTextStyle(false))
                )
            }
        }
    }
}

/**
 * Thin wrapper that fixes the bar's height and test tag and shifts the track down by iconSize plus
 * bottomInset. The label row in AppFeedPlaybackSummary depends on that same offset.
 */
@Composable
fun FeedLyricsSeekBar(
    value: Long,
    range: Long,
    markerMs: Long = 0L,
    songId: String? = null,
    enabled: Boolean,
    playbackPositionMs: Long? = value,
    onScrub: (Long?) -> Unit,
    onSeek: (Long) -> Unit,
    height: Dp = summaryHeight,
    bottomInset: Dp = 0.dp
) {
    PlaybackSeekBar(
        value,
        range,
        markerMs,
        enabled,
        songId,
        Modifier.height(height).testTag("feed_lyrics_seek_bar"),
        trackOffset = iconSize + bottomInset,
        playbackPositionMs = playbackPositionMs,
        onScrub = onScrub,
        onSeek = onSeek
    )
}

@Composable
private fun FeedLyricsSongHeader(
    coverUrl: String?,
    songId: String?,
    title: String,
    author: String,
    isPlaying: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The icon's content description follows the same flag as the icon, so assistive services
    // announce the action the button performs.
    val styleLabel = stringResource(if (isPlaying) ResourceIds.pause else ResourceIds.play)

    Row(
        modifier = modifier
            .fillMaxWidth()
            .testTag("feed_lyrics_song_header"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        CoverImage(
            coverUrl,
            "cover",
            songId,
            null,
            Modifier
                .size(60.dp)
                .clip(RoundedCornerShape(8.dp)),
            ContentScale.Crop,
            Color(4280756010L)
        )
        Spacer(Modifier.width(10.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.32.sp,
                lineHeight = 20.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Normalizes the handle so exactly one "@" leads. Both " @bob " and "bob" render as
            // "@bob", and an empty author renders as "@".
            Text(
                text = "@" + author.trim().removePrefix("@"),
                color = Color(4293454056L),
                fontSize = 12.sp,
                lineHeight = 17.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        Spacer(Modifier.width(12.dp))
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color.White.copy(alpha = 0.2f))
                .clickable(role = Role.Button, onClick = onToggle)
                .testTag("feed_lyrics_playback_toggle"),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(if (isPlaying) DrawableIds.pause else DrawableIds.play),
                contentDescription = styleLabel,
                modifier = Modifier.size(36.dp),
                tint = Color.White
            )
        }
    }
}

@Composable
private fun FeedLyricsStatus(
    text: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null
) {
    Column(
        modifier = modifier.padding(horizontal = 24.dp, vertical = 80.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = text,
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 15.sp
        )
        // The action link is shown only when both a label and a callback are given. Passing just
        // one hides it.
        if (actionLabel != null && onAction != null) {
            Text(
                text = actionLabel,
                modifier = Modifier
                    .padding(top = 16.dp)
                    .clickable(onClick = onAction),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * These helpers only read or write the state value. Reading through them inside composition still
 * subscribes the caller to changes.
 */
private fun isExpandedState(state: MutableState<Boolean>): Boolean = state.value
private fun setExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isNotBlankLine(line: String): Boolean = line.isNotBlank()
/**
 * When a callback is given it replaces the local flag entirely, and expandedState never changes.
 */
private fun toggleSummary(prompt: String?, onExpand: (() -> Unit)?, expanded: MutableState<Boolean>) {
    if (!prompt.isNullOrBlank()) {
        if (onExpand != null) onExpand() else setExpanded(expanded, !isExpandedState(expanded))
    }
}

private fun onMakeSimilarClick(dependencies: FeedLyricsDetailDependencies, song: Song) {
    song.songId?.let(dependencies.onMakeSimilar)
}

private fun readSeekPosition(state: MutableState<Long?>): Long? = state.value
private fun writeSeekPosition(state: MutableState<Long?>, value: Long?) { state.value = value }

/**
 * Called with each drag value and with null when the drag ends. The first non-null value, seen
 * while the target is still null, calls onSeekFinished once per drag. Every non-null value also
 * interrupts the preview.
 */
private fun handleScrub(
    onSeekFinished: () -> Unit,
    preview: InterruptTimer?,
    state: MutableState<Long?>,
    value: Long?
) {
    if (value != null) {
        if (readSeekPosition(state) == null) onSeekFinished()
        preview?.interrupt?.invoke()
    }
    // Written last, so the null check above still sees the pre-drag value.
    writeSeekPosition(state, value)
}

/**
 * The preview is interrupted before any seek, so it can't move the position after the user's
 * choice.
 */
private fun onSeekPositionChanged(
    preview: InterruptTimer?,
    scrubbing: Boolean,
    dependencies: FeedLyricsDetailDependencies,
    song: Song,
    value: Long
) {
    preview?.interrupt?.invoke()
    // Seeks the live player only when the flag is set and the player is initialized. Otherwise it
    // asks the coordinator to resume this song at the chosen position.
    if (scrubbing && dependencies.playback.isInitialized) {
        dependencies.playbackCoordinator.seekPlayer(value)
        dependencies.playbackCoordinator.clearCurrent()
    } else {
        dependencies.playbackCoordinator.resumeSongAt(song, value)
    }
}

/**
 * Branch order sets precedence. Instrumental beats everything, timed rows beat plain text, and
 * plain text beats the load state. The error, empty and loading messages appear only when no
 * lyrics content is present.
 */
@Composable
private fun FeedLyricsBody(
    lyricsText: String?,
    coverState: LyricsLoadState,
    isInstrumental: Boolean,
    rows: List<LyricsLine>,
    activeIndex: Int,
    playbackState: LyricsPlaybackMode,
    placeholder: String,
    onRetry: () -> Unit,
    onLineTap: (LyricsLine) -> Unit,
    onScrollChange: (LyricsBrowseSummary) -> Unit,
    onRequest: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        when {
            isInstrumental -> {
                Text(
                    text = stringResource(ResourceIds.instrumentalLyrics),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 22.dp)
                        .testTag("feed_lyrics_instrumental"),
                    color = Color(4293454056L),
                    fontSize = 16.sp
                )
            }

            rows.isNotEmpty() -> {
                // The list's onRequest is wired to the pane's back action by
                // FeedLyricsPaneContent.
                LyricsList(
                    rows,
                    activeIndex,
                    playbackState,
                    placeholder,
                    true,
                    stringResource(ResourceIds.lyricsEmpty),
                    onLineTap,
                    LyricsAlignment.Start,
                    playableScroll = true,
                    onRequest = onRequest,
                    onScrollChange = onScrollChange,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(bottom = backButtonSize)
                )
            }

            lyricsText != null && lyricsText.isNotBlank() -> {
                PlainLyricsText(
                    lyricsText,
                    Modifier.fillMaxSize().padding(bottom = backButtonSize),
                    testTag = "feed_lyrics_line"
                )
            }

            // Only the error state offers a retry, which re-requests lyrics for the song.
            coverState == LyricsLoadState.Error -> {
                FeedLyricsStatus(
                    text = stringResource(ResourceIds.lyricsError),
                    modifier = Modifier.fillMaxSize(),
                    actionLabel = stringResource(AppStrings.retry),
                    onAction = onRetry
                )
            }

            coverState == LyricsLoadState.Empty -> {
                FeedLyricsStatus(
                    text = stringResource(ResourceIds.lyricsEmpty),
                    modifier = Modifier.fillMaxSize(),
                    actionLabel = null,
                    onAction = null
                )
            }

            else -> {
                FeedLyricsStatus(
                    text = stringResource(ResourceIds.lyricsLoading),
                    modifier = Modifier.fillMaxSize(),
                    actionLabel = null,
                    onAction = null
                )
            }
        }
    }
}

/**
 * Stacks a blurred cover, a 48% black scrim, and then the status-bar-padded content column. Later
 * children in the Box draw on top, so this order keeps text readable over the artwork.
 */
@Composable
private fun FeedLyricsPaneContent(
    coverUrl: String?,
    songId: String?,
    title: String,
    author: String,
    isPlaying: Boolean,
    lyricsText: String?,
    coverState: LyricsLoadState,
    isInstrumental: Boolean,
    rows: List<LyricsLine>,
    activeIndex: Int,
    playbackState: LyricsPlaybackMode,
    displayText: String,
    onRetry: () -> Unit,
    onLineTap: (LyricsLine) -> Unit,
    onScrollChange: (LyricsBrowseSummary) -> Unit,
    onTogglePlay: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val backDesc = stringResource(ResourceIds.back)

    Box(
        modifier = modifier
            .fillMaxSize()
            .developerInteractions()
            .testTag("feed_lyrics_detail")
            .background(Color(4279176975L)),
        contentAlignment = Alignment.TopStart
    ) {
        BlurredCoverBackdrop(
            coverUrl,
            songId,
            Modifier.fillMaxSize(),
            52.dp
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.48f))
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.statusBars),
            horizontalAlignment = Alignment.Start
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The semantics block gives the icon-only back button a spoken label and a button
                // role.
                Box(
                    modifier = Modifier
                        .padding(start = 2.dp)
                        .size(44.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .clickable(onClick = onBack)
                        .testTag("feed_lyrics_back")
                        .semantics {
                            contentDescription = backDesc
                            role = Role.Button
                        },
                    contentAlignment = Alignment.Center
                ) {
                    AppIcon(
                        IconType.Back,
                        26.dp,
                        tint = Color(4293454056L)
                    )
                }
            }

            FeedLyricsSongHeader(
                coverUrl = coverUrl,
                songId = songId,
                title = title,
                author = author,
                isPlaying = isPlaying,
                onToggle = onTogglePlay,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp)
            )

            Spacer(Modifier.height(24.dp))

            // Takes the remaining height via weight(1f), so the lyrics area fills whatever the
            // back row, header and spacer leave.
            FeedLyricsBody(
                lyricsText = lyricsText,
                coverState = coverState,
                isInstrumental = isInstrumental,
                rows = rows,
                activeIndex = activeIndex,
                playbackState = playbackState,
                placeholder = displayText,
                onRetry = onRetry,
                onLineTap = onLineTap,
                onScrollChange = onScrollChange,
                onRequest = onBack,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            )
        }
    }
}

/**
 * Negative input shows as 00:00, and sub-second remainders are dropped. For example, 125 400 ms
 * gives 125 s and "02:05". Minutes are not wrapped into hours, so 6 000 s prints "100:00".
 */
private fun formatTime(ms: Long): String {
    val totalSec = (max(ms, 0L) / 1000L).toInt()
    return String.format("%02d:%02d", totalSec / 60, totalSec % 60)
}

private fun orZero(value: Long?): Long = value ?: 0L

/**
 * When the player is on a different item than the song passed in, the screen follows the player.
 * It prefers the pending item with that id, then the matching queue track converted to a Song, and
 * falls back to the given song if neither matches.
 */
@Composable
fun AppFeedLyricsDetailScreen(
    dependencies: FeedLyricsDetailDependencies,
    song: Song,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    var displaySong = song
    val playbackId = dependencies.playback.label
    if (playbackId != null && playbackId != song.songId) {
        // Reads the subtitle string inside composition, so the converted track gets a localized
        // subtitle.
        displaySong = dependencies.playback.pendingItem?.takeIf { entry -> entry.songId == playbackId }
            ?: dependencies.playback.queue
                .firstOrNull { entry -> entry.track.trackId == playbackId }
                ?.track
                ?.let { track -> track.fromTrack(stringResource(ResourceIds.queue_song_subtitle)) }
            ?: song
    }

    AppFeedLyricsPane(dependencies, displaySong, onBack, modifier.fillMaxSize())
}

@Composable
fun AppFeedLyricsPane(
    dependencies: FeedLyricsDetailDependencies,
    song: Song,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The system back gesture and the on-screen back button both call the same onBack.
    BackHandler(onBack = onBack)

    val songId = song.songId
    // Requests lyrics once per song id. A null id skips the request, and the body then shows a
    // load-state message.
    LaunchedEffect(songId) {
        if (songId != null) {
            dependencies.lyrics.requestPlayback(songId, true)
        }
    }

    // Compared with true, so a null flag counts as not instrumental.
    val isInstrumental = dependencies.lyrics.getFlag(song) == true
    val coverState = dependencies.lyrics.getSongState(song)
    val placeholder = dependencies.lyrics.getLyrics(song)
    val rawRows = dependencies.lyrics.getQueue(song)
    // Recomputed only when the plain text or raw rows change. displayRows then numbers the result
    // so row positions match indexAt.
    val flatRows = remember(placeholder, rawRows) { QueueUtils.timedSentences(rawRows) }
    val rows = remember(flatRows) { displayRows(flatRows) }
    val positionState = dependencies.playbackCoordinator.queueFlow.collectAsState()
    // Only the playback label decides whether this pane is current. Native snapshots play no part
    // here.
    val isCurrent = song.songId != null && song.songId == dependencies.playback.label
    val durationMs = if (isCurrent) dependencies.playback.durationMillis else orZero(song.durationMs)
    val posMs = if (isCurrent) max(readPositionState(positionState), 0L) else 0L
    // Not current gives -1, so no line is active.
    val activeIndex = remember(flatRows, posMs, isCurrent) { if (isCurrent) QueueUtils.indexAt(flatRows, posMs) else -1 }
    val isPlaying = isCurrent && dependencies.playback.isPlaying
    // An empty timeline always yields an empty list, which sends FeedLyricsBody on to its
    // plain-text or status branches.
    val visibleRows = (if (flatRows.isEmpty()) null else rows) ?: emptyList()
    val playbackState = if (!isCurrent) {
        LyricsPlaybackMode.Other
    } else if (!dependencies.playback.isPaused) {
        LyricsPlaybackMode.Other
    } else if (dependencies.playback.isPlaying) {
        LyricsPlaybackMode.CurrentPlaying
    } else {
        LyricsPlaybackMode.CurrentPaused
    }
    // Built by string concatenation, so a null id appears as the text "null".
    val displayName = song.songId + ":" + dependencies.playback.startTime
    val coordinator = dependencies.playbackCoordinator

    FeedLyricsPaneContent(
        coverUrl = song.coverUrl,
        songId = songId,
        title = song.title,
        author = song.artist,
        isPlaying = isPlaying,
        lyricsText = placeholder,
        coverState = coverState,
        isInstrumental = isInstrumental,
        rows = visibleRows,
        activeIndex = activeIndex,
        playbackState = playbackState,
        displayText = displayName,
        onRetry = { onLyricsRequest(song, dependencies) },
        onLineTap = { line -> onLyricsLineClick(isCurrent, dependencies, song, line) },
        onScrollChange = { summary -> onSummaryClick(song, summary) },
        onTogglePlay = coordinator::togglePlayPause,
        onBack = onBack,
        modifier = modifier
    )
}

/**
 * Truncates whatever numeric type the flow carries to whole milliseconds.
 */
private fun readPositionState(state: State<Number>): Long = state.value.toLong()
private fun readLyricsRow(state: State<PlayerSnapshot>): PlayerSnapshot = state.value

private fun onLyricsLineClick(
    shouldClear: Boolean,
    dependencies: FeedLyricsDetailDependencies,
    song: Song,
    line: LyricsLine
) {
    // Captured before seeking. Only a current song that is not playing gets resumed, so tapping a
    // line while playing never pauses.
    val resumeAfterSeek = shouldClear && !dependencies.playback.isPlaying
    dependencies.playbackCoordinator.seekPlayer(line.startMs)
    // Toggles only after the seek, so playback restarts at the tapped line instead of the old
    // position.
    if (resumeAfterSeek) {
        dependencies.playbackCoordinator.togglePlayPause()
    }

    val contentId = song.songId
    if (contentId != null) {
        // The event is tracked only when the song has an id. The time field gets whole seconds, so
        // a line starting at 65 300 ms is reported as 65.
        Analytics.instance.track(
            LyricsEvents.lyricsLineSeek(
                songId = contentId,
                targetIndex = line.lyricIndex,
                targetTimeMs = line.startMs / 1000L,
                source = "lyrics_line",
                highlightId = null,
                result = "success"
            )
        )
    }
}

private fun onSummaryClick(song: Song, summary: LyricsBrowseSummary) {
    val contentId = song.songId
    // A song without an id sends no browse event. Otherwise each summary reported by the list is
    // tracked as it arrives.
    if (contentId != null) {
        Analytics.instance.track(
            LyricsEvents.lyricsBrowse(
                songId = contentId,
                displayDurationMs = summary.maxLine,
                progressEndPercent = summary.maxDepthPct,
                seekCount = summary.activeSec,
                manualScrollCount = summary.scrollCount,
                userScrolled = summary.isAutoFollowDisabled
            )
        )
    }
}

private fun onLyricsRequest(song: Song, dependencies: FeedLyricsDetailDependencies) {
    val contentId = song.songId
    if (contentId != null) {
        dependencies.lyrics.requestPlayback(contentId, true)
    }
}

/**
 * One display row per timed sentence, numbered in timeline order, so a row's position in the list
 * is the index QueueUtils.indexAt returns for the same timeline.
 */
private fun displayRows(timeline: List<TimedLyricSentence>): List<LyricsLine> =
    timeline.mapIndexed { index, sentence ->
        LyricsLine(
            text = sentence.text,
            lyricIndex = index,
            startMs = sentence.startMs,
            endMs = sentence.endMs,
            isTag = false,
            isTimed = true,
            isEmpty = sentence.text.isBlank()
        )
    }

/**
 * The song's highlight (chorus) start from its loaded content snapshot, or null while no content
 * is loaded for the song.
 */
@Composable
private fun rememberSeekMarkerMs(songId: String?): Long? {
    // Collected as state, so the marker appears as soon as the prefetcher stores a snapshot for
    // this song.
    val contentState = AppServices.contentPrefetcher.stateFlow.collectAsState()
    // A null id or a missing snapshot yields null, and the summary then passes no marker to the
    // highlight preview.
    val snapshot = songId?.let { id -> contentState.value.snapshots[id] }
    // Keyed on the snapshot, so the highlight is computed again only when a different snapshot
    // arrives.
    return remember(snapshot) { snapshot?.let(::computeHighlightPosition) }
}
