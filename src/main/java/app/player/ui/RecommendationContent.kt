/*
 * Draws a full-screen recommendation player: a scaled, blurred cover backdrop with a dark scrim,
 * the cover artwork, a bottom gradient, and then either inline lyrics or an anchored bottom area.
 * RecommendationContent stacks RecommendationHeroContent under
 * RecommendationAnchoredBottomContent, and both crossfade on the same showLyrics flag with the
 * same 220 ms tween, so artwork and bottom area swap with the inline lyrics together.
 * RecommendationLyrics keeps the shown lyrics and an outgoing copy, and animates a 0..1 progress
 * that both its six text lines and its custom layout read. The anchored layout measures the chrome
 * first and then the summary. It places the action rail from the summary's FirstBaselineLine,
 * which withTopStartLayout reports as an element's top edge, and fits the lyrics preview to end
 * near the rail's bottom.
 */
package app.player.ui

import app.resources.AppStrings
import app.resources.DrawableIds
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.HorizontalAlignmentLine
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import app.design.BlurredCoverBackdrop
import app.design.BrandColors
import app.design.noRippleClickable
import app.image.CachedAsyncImage as AvatarImage
import app.image.placeholderColor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * When several children report this line, the merger keeps the smallest value, so the topmost
 * reported position wins as the line propagates up through parent layouts.
 */
private val FirstBaselineLine = HorizontalAlignmentLine(::min)

/**
 * With no font padding and untrimmed, centred line height, each line box is exactly the configured
 * lineHeight tall, which keeps the row heights used by the lyrics layout predictable.
 */
private val LyricLineTextStyle = TextStyle(
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None,
    ),
)

/**
 * Stacks the hero content under the anchored bottom area, offsetting that area by the sheet height
 * plus the caller's bottomInset.
 */
@Composable
fun RecommendationContent(
    state: RecommendationContentUiState,
    playback: RecommendationPlaybackUiState,
    playbackSummary: @Composable () -> Unit,
    showLyrics: Boolean = false,
    heroPlaybackSummary: @Composable () -> Unit = {},
    modifier: Modifier = Modifier,
    bottomInset: Dp = 0.dp,
    actions: RecommendationContentActions = RecommendationContentActions(),
) {
    Box(
        modifier = modifier
            .fillMaxSize(),
    ) {
        RecommendationHeroContent(
            state = state,
            playback = playback,
            modifier = Modifier.fillMaxSize(),
            showLyrics = showLyrics,
            playbackSummary = heroPlaybackSummary,
            actions = actions,
        )
        // Uses the same 220 ms tween as the hero's crossfades, so the bottom area fades out while
        // the inline lyrics fade in.
        Crossfade(
            targetState = showLyrics,
            modifier = Modifier.fillMaxSize(),
            animationSpec = tween(durationMillis = 220),
            label = "recommendation_inline_lyrics_bottom_chrome",
        ) { targetState ->
            if (!targetState) {
                // Shown only while inline lyrics are hidden. Its own lyrics preview still depends
                // on lyrics.isVisible.
                RecommendationAnchoredBottomContent(
                    state = state,
                    actions = actions,
                    lyrics = playback.lyrics,
                    showLyrics = true,
                    showActions = true,
                    onLyrics = actions.onLyrics,
                    bottomInset = PlayerDimens.INSTANCE.sheetHeight.dp + bottomInset,
                    playbackSummary = playbackSummary,
                )
            }
        }
    }
}

/**
 * Paints the backdrop, artwork, gradient and inline lyrics, and dims those lyrics while a pause
 * overlay is shown.
 */
@Composable
fun RecommendationHeroContent(
    state: RecommendationContentUiState,
    playback: RecommendationPlaybackUiState,
    modifier: Modifier = Modifier,
    showLyrics: Boolean = false,
    playbackSummary: @Composable () -> Unit = {},
    actions: RecommendationContentActions = RecommendationContentActions(),
) {
    // BoxWithConstraints supplies maxHeight, from which the cover height and the inline lyrics
    // offset are derived.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF0F0F0F))
            .testTag("recommendation_content"),
    ) {
        // Keyed on contentId, so switching to another item gives a fresh animatable starting at 0
        // instead of carrying over the previous item's overlay progress.
        val pauseOverlayProgress = remember(state.contentId) { Animatable(0f) }
        // Seeded from the same two flags as the second effect below, so the first composition
        // already has the right target before that effect runs; it is also reset per contentId.
        var pauseOverlayVisible by remember(state.contentId) {
            mutableStateOf(
                PlaybackMath.shouldShow(
                    visible = playback.showsPauseOverlayWhenPaused,
                    hidden = playback.isPlaying,
                ),
            )
        }
        // For example, an 800 dp tall screen gives a 480 dp cover, and the lyrics start at 280 dp
        // − 30 dp = 250 dp.
        val coverHeight = maxHeight * 0.6f
        val lyricsTop = maxHeight * 0.35f - 60.dp / 2
        // Restarts whenever pauseOverlayVisible flips. The restart cancels the running tween, and
        // the next animation continues from the current value, so reversing mid-way does not jump.
        LaunchedEffect(pauseOverlayProgress, pauseOverlayVisible) {
            pauseOverlayProgress.animateTo(
                targetValue = if (pauseOverlayVisible) 1f else 0f,
                animationSpec = tween(durationMillis = 220),
            )
        }
        // Recomputes visibility whenever either flag changes, which in turn drives the animation
        // effect above.
        LaunchedEffect(playback.isPlaying, playback.showsPauseOverlayWhenPaused) {
            pauseOverlayVisible = PlaybackMath.shouldShow(
                visible = playback.showsPauseOverlayWhenPaused,
                hidden = playback.isPlaying,
            )
        }
        // clipToBounds keeps the enlarged backdrop from drawing outside this screen area.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds()
                .testTag("recommendation_shadow_backdrop"),
        ) {
            // The graphicsLayer scale is applied around the layer's centre, so only about the
            // middle 1/1.45 (≈69%) of the backdrop image is visible in each direction.
            BlurredCoverBackdrop(
                state.coverUrl,
                state.contentId,
                Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = 1.45f
                        scaleY = 1.45f
                    },
                200.dp,
            )
            // A 30% black scrim over the backdrop.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.3f)),
            )
        }
        // The artwork is removed while inline lyrics are shown, leaving only the backdrop behind
        // them.
        Crossfade(
            targetState = showLyrics,
            modifier = Modifier.fillMaxSize(),
            animationSpec = tween(durationMillis = 220),
            label = "recommendation_inline_lyrics_artwork",
        ) { targetState ->
            if (!targetState) {
                // Cropped to fill the full width and the top 60% of the height.
                AsyncImage(
                    model = state.coverUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(coverHeight),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        // Fully transparent above 42% of the height and darkening to the opaque background colour
        // at the bottom. On an 800 dp screen, nothing is tinted above 336 dp.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .testTag("recommendation_shared_bottom_gradient")
                .background(
                    Brush.verticalGradient(
                        0.42f to Color.Transparent,
                        0.66f to Color(0xFF0F0F0F).copy(alpha = 0.28f),
                        0.8f to Color(0xFF0F0F0F).copy(alpha = 0.88f),
                        1f to Color(0xFF0F0F0F),
                    ),
                ),
        )
        // Inline lyrics and the hero's own playback summary appear only in lyrics mode.
        Crossfade(
            targetState = showLyrics,
            modifier = Modifier.fillMaxSize(),
            animationSpec = tween(durationMillis = 220),
            label = "recommendation_inline_lyrics",
        ) { targetState ->
            if (targetState) {
                Box(modifier = Modifier.fillMaxSize()) {
                    RecommendationLyrics(
                        lyrics = playback.lyrics,
                        onLyrics = actions.onLyrics,
                        modifier = Modifier
                            .padding(top = lyricsTop)
                            .graphicsLayer {
                                // Dims the lyrics to half opacity as the pause overlay reaches 1.
                                // For example, an overlay progress of 0.4 gives alpha 0.8.
                                alpha = 1f - pauseOverlayProgress.value * 0.5f
                            },
                    )
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .fillMaxWidth(),
                    ) {
                        // Pinned to the bottom-start corner, over the lyrics.
                        playbackSummary()
                    }
                }
            }
        }
    }
}

/**
 * Renders one lyric row. Scale and alpha are applied in a graphics layer, so the layout still
 * measures the unscaled text.
 */
@Composable
private fun RecommendationLyricLine(
    text: String,
    color: Color,
    fontSize: TextUnit = 22.sp,
    lineHeight: TextUnit = 30.8.sp,
    alpha: Float = 1f,
    scale: Float = 1f,
    fontWeight: FontWeight = FontWeight.Medium,
    brush: Brush? = null,
    tag: String? = null,
    maxLines: Int = 3,
    clearSemantics: Boolean = false,
) {
    // The transform origin at the top-left corner keeps the line anchored at its start and top
    // edges while it grows or shrinks. Because the layer does not change the measured size, a
    // scaled line can draw past its slot.
    val lineModifier = Modifier
        .fillMaxWidth()
        .graphicsLayer {
            this.alpha = alpha
            scaleX = scale
            scaleY = scale
            transformOrigin = TransformOrigin(0f, 0f)
        }
    // The brush is added to a copy of the shared style, leaving LyricLineTextStyle itself
    // untouched.
    val style = brush?.let { LyricLineTextStyle.copy(brush = it) } ?: LyricLineTextStyle
    // A brush paints the text, so the plain color has to stay unspecified.
    val textColor = if (brush == null) color else Color.Unspecified
    // Letter spacing is 2% of the font size, for example 0.44 sp at 22 sp.
    val letterSpacing = fontSize * 0.02f
    val overflow = TextOverflow.Ellipsis
    val taggedModifier = tag?.let { lineModifier.testTag(it) } ?: lineModifier
    // Used for the transitional copies of lines, so that screen readers do not announce the same
    // lyric twice during an animation.
    val semanticsModifier = if (clearSemantics) Modifier.clearAndSetSemantics {} else Modifier
    Text(
        text = text,
        modifier = taggedModifier.then(semanticsModifier),
        color = textColor,
        fontSize = fontSize,
        fontWeight = fontWeight,
        letterSpacing = letterSpacing,
        lineHeight = lineHeight,
        overflow = overflow,
        maxLines = maxLines,
        style = style,
    )
}

/**
 * Shows previous, current and next lyric lines and animates between lyric states. The whole block
 * opens the lyrics unless the track is instrumental.
 */
@Composable
private fun RecommendationLyrics(
    lyrics: RecommendationLyricsPresentation,
    onLyrics: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val openLyricsDescription = stringResource(AppStrings.openLyrics)
    // For instrumental tracks, the current line is replaced by the localised instrumental label,
    // and the other lines are left as they are.
    val displayLyrics = if (lyrics.isInstrumental) {
        lyrics.copy(current = stringResource(AppStrings.instrumental))
    } else {
        lyrics
    }
    // Lets the single long-lived collector below read the newest lyrics without restarting the
    // effect on every recomposition.
    val latestLyrics = rememberUpdatedState(displayLyrics)
    // Non-null only while a transition is animating; it holds the lyrics being replaced.
    var outgoingLyrics by remember { mutableStateOf<RecommendationLyricsPresentation?>(null) }
    // Starts equal to the first lyrics, and lineTransition starts at 1, so the first frame shows
    // the settled layout with no animation.
    var shownLyrics by remember { mutableStateOf(displayLyrics) }
    val lineTransition = remember { Animatable(1f) }
    // The collector runs sequentially, so a lyrics change that arrives mid-animation is handled
    // only after the running animation has finished.
    LaunchedEffect(Unit) {
        snapshotFlow { latestLyrics.value }
            .collect { nextLyrics ->
                if (nextLyrics != shownLyrics) {
                    outgoingLyrics = shownLyrics
                    shownLyrics = nextLyrics
                    // Snapping to 0 before animating puts every line back at its start slot, even
                    // if a previous transition had not settled.
                    lineTransition.snapTo(0f)
                    lineTransition.animateTo(1f, tween(durationMillis = 220))
                    // Clearing the outgoing lyrics after the tween ends the transition, so the
                    // transitional lines below go blank and transparent.
                    outgoingLyrics = null
                }
            }
    }
    val progress = lineTransition.value
    // Both conditions are required: progress alone is 1 at rest, and outgoingLyrics is cleared
    // only after the animation.
    val isTransitioning = outgoingLyrics != null && progress < 1f
    val lineScales = LyricLineScales.fromProgress(progress)
    // Instrumental lyrics get no click handling or button semantics.
    val clickModifier = if (lyrics.isInstrumental) {
        Modifier
    } else {
        Modifier
            .noRippleClickable(onClick = onLyrics)
            .semantics {
                role = Role.Button
                contentDescription = openLyricsDescription
            }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(clickModifier)
            .testTag("recommendation_lyrics")
            .padding(top = 15.dp, bottom = 30.dp),
    ) {
        // Exactly six children are emitted, and the measure block addresses them by index. In
        // order: outgoing previous, outgoing current, shown previous, incoming current drawn in
        // next-line style, shown current, and shown next. Adding or reordering children breaks the
        // placement.
        Layout(
            content = {
                RecommendationLyricLine(
                    text = if (isTransitioning) outgoingLyrics?.previous ?: "" else "",
                    color = Color(0xFFE8E8E8),
                    fontSize = 14.sp,
                    lineHeight = 18.sp,
                    alpha = if (isTransitioning) 1f - progress else 0f,
                    fontWeight = FontWeight.Normal,
                    brush = lyricFadeBrush(),
                    maxLines = 1,
                    clearSemantics = true,
                )
                RecommendationLyricLine(
                    text = if (isTransitioning) outgoingLyrics?.current ?: "" else "",
                    color = Color.White,
                    alpha = if (isTransitioning) 1f - progress else 0f,
                    // Shrinks from the current size (22sp) to the previous size (14sp).
                    scale = -0.36363637f * progress + 1f,
                    clearSemantics = true,
                )
                RecommendationLyricLine(
                    text = shownLyrics.previous ?: "",
                    color = lerp(Color.White, Color(0xFFE8E8E8), progress),
                    fontSize = 14.sp,
                    lineHeight = 18.sp,
                    alpha = if (shownLyrics.previous == null) 0f else progress,
                    scale = lineScales.previousScale,
                    fontWeight = FontWeight.Normal,
                    brush = lyricFadeBrush(progress),
                    tag = "recommendation_previous_lyric",
                    maxLines = 1,
                )
                RecommendationLyricLine(
                    text = (if (isTransitioning) shownLyrics.current else null) ?: "",
                    color = Color(0x80E8E8E8),
                    fontSize = 14.sp,
                    lineHeight = 18.sp,
                    alpha = if (isTransitioning) 1f - progress else 0f,
                    // Grows from the next size (14sp) to the current size (22sp).
                    scale = 0.57142854f * progress + 1f,
                    fontWeight = FontWeight.Normal,
                    maxLines = 1,
                    clearSemantics = true,
                )
                RecommendationLyricLine(
                    text = shownLyrics.current ?: "",
                    color = Color.White,
                    alpha = progress,
                    scale = lineScales.currentScale,
                    tag = "recommendation_current_lyric",
                )
                RecommendationLyricLine(
                    text = shownLyrics.next ?: "",
                    color = Color(0x80E8E8E8),
                    fontSize = 14.sp,
                    lineHeight = 18.sp,
                    alpha = if (shownLyrics.next == null) 0f else progress,
                    fontWeight = FontWeight.Normal,
                    tag = "recommendation_next_lyric",
                    maxLines = 1,
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .clipToBounds()
                .testTag("recommendation_lyrics_viewport"),
        ) { measurables, constraints ->
            val lineConstraints = Constraints(maxWidth = constraints.maxWidth)
            // Only maxWidth is constrained, so each line takes its natural height and may wrap up
            // to its maxLines.
            val placeables = measurables.map { it.measure(lineConstraints) }
            // The single-line previous and next rows set the small row height; using the larger of
            // the two keeps both slots the same size.
            val lineHeight = max(placeables[2].height, placeables[5].height)
            // Example in px at density 1, with lineHeight 18, outgoing current 31 tall and shown
            // current 62 tall (two lines): lineGap 6 and previousRowHeight 24.
            val lineGap = 6.dp.roundToPx()
            val previousRowHeight = lineHeight + lineGap
            // Top of the next-line slot at the start of a transition, below whichever current line
            // is then on screen. In the example, 31 + 24 + 6 = 61.
            val startCurrentTop = (if (isTransitioning) placeables[1] else placeables[4]).height +
                previousRowHeight + lineGap
            // The viewport starts just tall enough to show the incoming line in its next slot (61
            // + 18 = 79 in the example) and ends including the new next line (62 + 24 + 6 + 18 =
            // 110).
            val startHeight = startCurrentTop + lineHeight
            val endHeight = placeables[4].height + previousRowHeight + lineGap + lineHeight
            // Interpolated between the two heights. In the example, progress 0.5 gives 94.5, which
            // rounds to 95.
            val height = (startHeight + (endHeight - startHeight) * progress).roundToInt()
            // Top of the next-line slot once the transition settles: 62 + 24 + 6 = 92 in the
            // example.
            val endNextTop = placeables[4].height + previousRowHeight + lineGap

            // Lines keep their distance to the bottom edge while moving from the start slot to the end slot.
            fun lineY(start: Int, end: Int): Int =
                (height + (start - startHeight) * (1f - progress) + (end - endHeight) * progress).roundToInt()

            // The interpolated height is clamped to the parent's constraints, and clipToBounds
            // hides lines that move outside the viewport.
            layout(constraints.maxWidth, constraints.constrainHeight(height)) {
                // The outgoing previous line slides from the top up by one row, out of view.
                placeables[0].placeRelative(0, lineY(0, -previousRowHeight))
                // The outgoing current line and the shown previous line travel together from the
                // current slot into the previous slot.
                placeables[1].placeRelative(0, lineY(previousRowHeight, 0))
                placeables[2].placeRelative(0, lineY(previousRowHeight, 0))
                // Both forms of the incoming current line move from the next slot up to the
                // current slot. In the example at progress 0.5: 95 + (61 − 79)·0.5 + (24 −
                // 110)·0.5 = 43.
                placeables[3].placeRelative(0, lineY(startCurrentTop, previousRowHeight))
                placeables[4].placeRelative(0, lineY(startCurrentTop, previousRowHeight))
                // The new next line enters from just below the start viewport (79 + 6 = 85 in the
                // example) and ends at endNextTop.
                placeables[5].placeRelative(0, lineY(startHeight + lineGap, endNextTop))
            }
        }
    }
}

/**
 * Keeps the element's size and position but reports FirstBaselineLine at its top edge. A parent
 * reading that line then learns where this element starts.
 */
fun Modifier.withTopStartLayout(): Modifier {
    return layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        layout(placeable.width, placeable.height, mapOf(FirstBaselineLine to 0)) {
            placeable.placeRelative(0, 0)
        }
    }
}

/**
 * Interpolates from solid white at progress 0 to a faded grey gradient at 1. At progress 0.5 the
 * top stop has alpha 0.5 and the bottom stop has alpha 0.9. The default of 1 gives the settled
 * fade.
 */
private fun lyricFadeBrush(progress: Float = 1f): Brush {
    val fraction = progress.coerceIn(0f, 1f)
    val topColor = Color(0xFFE8E8E8).copy(alpha = 0f)
    val bottomColor = Color(0xFFE8E8E8).copy(alpha = 0.8f)
    return Brush.verticalGradient(
        0f to lerp(Color.White, topColor, fraction),
        1f to lerp(Color.White, bottomColor, fraction),
    )
}

/**
 * One rail button: an icon with an optional count below it. The description is set on the column,
 * so the icon itself has none.
 */
@Composable
private fun RecommendationAction(
    iconRes: Int,
    text: String,
    count: String?,
    countTag: String,
    onClick: (() -> Unit)?,
    tint: Color = Color(0xFFE8E8E8),
    tag: String? = null,
    iconTag: String? = null,
) {
    // Without a count, the action is a 48 dp square. With a count, only the width is fixed, so the
    // height grows to fit the icon plus the count text.
    val baseModifier = if (count == null) {
        Modifier.size(48.dp)
    } else {
        Modifier.width(48.dp)
    }
    // A null onClick leaves the action readable but not clickable and without the button role.
    val actionModifier = if (onClick != null) {
        baseModifier
            .noRippleClickable(onClick = onClick)
            .semantics {
                role = Role.Button
                contentDescription = text
            }
    } else {
        baseModifier.semantics {
            contentDescription = text
        }
    }
    Column(
        modifier = tag?.let { actionModifier.testTag(it) } ?: actionModifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val iconModifier = Modifier.size(32.dp)
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = iconTag?.let { iconModifier.testTag(it) } ?: iconModifier,
            tint = tint,
        )
        if (count != null) {
            Text(
                text = count,
                modifier = Modifier.testTag(countTag),
                color = Color(0xFFE8E8E8),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 17.sp,
            )
        }
    }
}

/**
 * Stacks the author avatar and four actions vertically with 20 dp spacing.
 */
@Composable
private fun RecommendationActionRail(
    state: RecommendationContentUiState,
    actions: RecommendationContentActions,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.testTag("recommendation_action_rail"),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Circular avatar with a placeholder fill and a 1.5 dp white ring. It becomes a button
        // only when onAuthor is set.
        val avatarModifier = Modifier
            .size(PlayerDimens.INSTANCE.largeSize.dp)
            .clip(CircleShape)
            .background(placeholderColor)
            .border(1.5.dp, Color.White, CircleShape)
            .testTag("recommendation_avatar")
        Box(
            modifier = if (actions.onAuthor != null) {
                avatarModifier
                    .noRippleClickable(onClick = actions.onAuthor)
                    .semantics { role = Role.Button }
            } else {
                avatarModifier
            },
        ) {
            // The placeholder drawable is drawn first, so the avatar image added after it in the
            // Box paints over it.
            AsyncImage(
                model = DrawableIds.avatarPlaceholder,
                contentDescription = state.author,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            AvatarImage(
                state.avatarUrl,
                "avatar",
                state.contentId,
                state.author,
                Modifier.fillMaxSize(),
                ContentScale.Crop,
            )
        }
        // Highlighted in the brand colour once the item is liked.
        RecommendationAction(
            iconRes = DrawableIds.like,
            text = stringResource(AppStrings.like),
            count = PlaybackMath.formatCount(state.likeCount),
            countTag = "recommendation_like_count",
            onClick = actions.onLike,
            tint = if (state.liked) BrandColors.primary else Color(0xFFE8E8E8),
            tag = "recommendation_like",
        )
        RecommendationAction(
            iconRes = DrawableIds.comment,
            text = stringResource(AppStrings.comment),
            count = PlaybackMath.formatCount(state.commentCount),
            countTag = "recommendation_comment_count",
            onClick = actions.onComments,
            tag = "recommendation_comment",
        )
        RecommendationAction(
            iconRes = DrawableIds.share,
            text = stringResource(AppStrings.share),
            count = PlaybackMath.formatCount(state.shareCount),
            countTag = "recommendation_share_count",
            onClick = actions.onShare,
            tag = "recommendation_share",
        )
        // Passes a null count, so this action is a 48 dp square and countTag is never used.
        RecommendationAction(
            iconRes = DrawableIds.more,
            text = stringResource(AppStrings.more),
            count = null,
            countTag = "recommendation_more_count",
            onClick = actions.onMore,
            tag = "recommendation_more",
            iconTag = "recommendation_more_icon",
        )
    }
}

/**
 * Lays out the lyrics preview, playback summary, action rail, bottom chrome and an optional
 * background. Children are read by index, so their order is fixed.
 */
@Composable
fun RecommendationAnchoredBottomContent(
    state: RecommendationContentUiState,
    actions: RecommendationContentActions,
    lyrics: RecommendationLyricsPresentation,
    showLyrics: Boolean,
    showActions: Boolean,
    onLyrics: () -> Unit,
    bottomInset: Dp,
    backgroundBrush: Brush? = null,
    playbackSummary: @Composable () -> Unit,
    bottomChrome: @Composable () -> Unit = {},
) {
    // Screen height in dp feeds the rail gap computation.
    val screenHeightDp = LocalConfiguration.current.screenHeightDp.toFloat()
    Layout(
        content = {
            Box(
                modifier = Modifier.padding(
                    start = PlayerDimens.INSTANCE.smallSpacing.dp,
                    end = PlayerDimens.INSTANCE.smallSpacing.dp + PlayerDimens.INSTANCE.mediumSize.dp + PlayerDimens.INSTANCE.iconOffset.dp,
                ),
            ) {
                // The preview appears only when the caller allows lyrics and the lyrics report
                // themselves visible.
                Crossfade(
                    targetState = showLyrics && lyrics.isVisible,
                    animationSpec = tween(durationMillis = 220),
                    label = "recommendation_lyrics_entry",
                ) { targetState ->
                    if (targetState) {
                        RecommendationLyrics(lyrics = lyrics, onLyrics = onLyrics)
                    }
                }
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("persistent_playback_summary"),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        // Swallows taps so they don't reach the content below the summary.
                        .pointerInput(Unit) {
                            detectTapGestures(onTap = {})
                        }
                        .testTag("recommendation_info_region"),
                ) {
                    playbackSummary()
                }
            }
            Crossfade(
                targetState = showActions,
                animationSpec = tween(durationMillis = 220),
                label = "recommendation_action_rail",
            ) { targetState ->
                if (targetState) {
                    RecommendationActionRail(state = state, actions = actions)
                }
            }
            Box(modifier = Modifier.fillMaxWidth()) {
                bottomChrome()
            }
            if (backgroundBrush != null) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(backgroundBrush),
                )
            }
        },
        modifier = Modifier.fillMaxSize(),
    ) { measurables, constraints ->
        val chrome = measurables[3].measure(constraints.copy(minHeight = 0))
        // Chrome is measured first, because the summary only gets the height left above the chrome
        // and bottomInset. For example, 2000 px − 300 px inset − 0 px chrome gives 1700 px.
        val summaryMaxHeight = (constraints.maxHeight - bottomInset.roundToPx() - chrome.height).coerceAtLeast(0)
        // The summary may be shorter than this space; it is then pushed down to sit directly on
        // the chrome.
        val summary = measurables[1].measure(constraints.copy(minHeight = 0, maxHeight = summaryMaxHeight))
        // Bottom-aligns the summary. A 400 px summary in 1700 px of space starts at 1300 px.
        val summaryTop = (summaryMaxHeight - summary.height).coerceAtLeast(0)
        // The position of the FirstBaselineLine reported inside the summary, such as one set by
        // withTopStartLayout. If no child reports it, a fixed artwork-size offset is used instead.
        val anchor = summary[FirstBaselineLine]
        val anchorY = (if (anchor == AlignmentLine.Unspecified) {
            PlayerDimens.INSTANCE.artworkSize.dp.roundToPx()
        } else {
            anchor
        }) + summaryTop
        // The rail is measured with loose constraints, so it keeps its natural size rather than
        // filling the screen.
        val rail = measurables[2].measure(constraints.copy(minWidth = 0, minHeight = 0))
        // Right-aligned with a small-spacing margin, and never pushed past the left edge.
        val railX = (constraints.maxWidth - PlayerDimens.INSTANCE.smallSpacing.dp.roundToPx() - rail.width).coerceAtLeast(0)
        val railGap = PlaybackMath.mapWidthToSize(screenHeightDp).dp
        // The rail's top is derived from its height, the anchor position, a gap that depends on
        // screen height, and a 16 dp value.
        val railTop = PlaybackMath.clampedOffset(
            rail.height,
            anchorY,
            railGap.roundToPx(),
            16.dp.roundToPx(),
        )
        val railBottom = rail.height + railTop
        val lyricsOverlap = 16.dp.roundToPx()
        val lyricsBottomPadding = 30.dp.roundToPx()
        // The preview may be at most as tall as the rail bottom minus the overlap plus the bottom
        // padding, capped at the screen. For example, with a rail bottom of 1200 px and 48 px and
        // 90 px at 3× density, the cap is 1242 px.
        val lyricsPlaceable = measurables[0].measure(
            constraints.copy(
                minWidth = 0,
                minHeight = 0,
                maxHeight = (railBottom - lyricsOverlap + lyricsBottomPadding).coerceAtMost(constraints.maxHeight),
            ),
        )
        val lyricsTop = PlaybackMath.clampedDifference(
            railBottom,
            lyricsOverlap,
            lyricsPlaceable.height,
            lyricsBottomPadding,
        )
        // The optional background exists only when backgroundBrush is set, hence getOrNull. It is
        // forced to cover exactly the area from the summary's top down to the bottom edge.
        val background = measurables.getOrNull(4)?.measure(
            constraints.copy(
                minHeight = constraints.maxHeight - summaryTop,
                maxHeight = constraints.maxHeight - summaryTop,
            ),
        )
        // Placement order sets the drawing order: background first, then lyrics, summary, rail and
        // chrome on top.
        layout(constraints.maxWidth, constraints.maxHeight) {
            background?.placeRelative(0, summaryTop)
            lyricsPlaceable.placeRelative(0, lyricsTop)
            summary.placeRelative(0, summaryTop)
            // place rather than placeRelative keeps the rail at the computed right-side x even in
            // right-to-left layouts.
            rail.place(railX, railTop)
            // The chrome sits directly below the summary's space, which ends bottomInset plus the
            // chrome height above the bottom edge.
            chrome.placeRelative(0, summaryMaxHeight)
        }
    }
}
