/*
 * Builds the bottom chrome of the signed-in shell: a three-tab bar over a tap-absorbing
 * background, a floating mini player with a circular progress ring, and a bubble shown while the
 * generation queue runs. The tab bar reads navigationState on every composition. On the Home
 * screen with the Feed sub-tab it shows a dark gradient and, unless a shield or background is
 * forced, a transparent base. Everywhere else it is solid. The mini player keeps its last
 * presentation while progress is hidden, so its 400 ms fade-out still has content. It reports
 * appearing and disappearing through a callback.
 */
package app.profile2

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.analytics.PageTracker
import app.analytics2.AnalyticsEvents
import app.analytics2.TelemetryHub
import app.design.CoverLabel
import app.design.noRippleClickable
import app.home2.Song
import app.modifiers.minibarSurface
import app.navigation.AccessLevel
import app.profile2.TabItemKind as MainTab
import app.resources.DrawableIds
import app.resources.ResourceIds
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.HazeState

/**
 * Opaque dark grey. It serves as the solid bar colour, the last stop of gradientColors and the
 * opaque part of scrimBrush.
 */
private val accentColor = Color(0xFF161616)
/**
 * Three stops of the same hue, from about 85% to fully opaque. They are drawn top to bottom over
 * the bar, but only on the Home screen with the Feed sub-tab (see tabBarItems).
 */
private val gradientColors = listOf(
    Color(0xD9161616),
    Color(0xF2161616),
    accentColor
)

/**
 * Transparent at the top, 80% accent at about 19% of the height, and fully opaque from about 36%
 * down to the bottom.
 */
val scrimBrush = Brush.verticalGradient(
    colorStops = *arrayOf(
        0.00000f to Color(0x00161616),
        0.19413f to accentColor.copy(alpha = 0.80f),
        0.36052f to accentColor,
        1.00000f to accentColor
    )
)

private val tabSize = 44.dp
private val tabSpacing = 71.dp
/**
 * 44 × 3 + 71 × 2 = 274 dp, exactly the width that three 44 dp tabs need with
 * spacedBy(tabSpacing). The tabs therefore sit at fixed positions around the bar's centre.
 */
private val tabRowWidth = tabSize * 3 + tabSpacing * 2
/**
 * minibarHeight picks between this and collapsedBarHeight. compactBarHeight is the height of the
 * mini player row itself, and bottomBarHeight is the height of the tab bar.
 */
val expandedBarHeight = 88.dp
val collapsedBarHeight = 61.dp
val compactBarHeight = 45.dp
val bottomBarHeight = 82.dp

/**
 * Paints color behind everything and puts an empty tap detector under the content. Taps that land
 * anywhere in the bar but miss a control are consumed there instead of falling through.
 */
@Composable
fun AuthenticatedTabBarTouchShield(
    modifier: Modifier = Modifier,
    color: Color = accentColor,
    content: @Composable BoxScope.() -> Unit = {}
) {
    Box(
        modifier = modifier.background(color)
    ) {
        // Consumes taps so they do not reach the content behind the bar.
        Box(
            modifier = Modifier
                .matchParentSize()
                .pointerInput(Unit) {
                    detectTapGestures(onTap = {})
                }
        )
        // Content is composed after the shield box, so it sits above it in z-order. The tab
        // clickables therefore still receive their taps, and only empty areas fall to the shield.
        content()
    }
}

@Composable
private fun AuthenticatedTabItem(
    appShell: AppShell,
    tab: MainTab,
    label: String,
    testTag: String,
    screen: PageState,
    onClick: () -> Unit
) {
    // A tab counts as selected when its screen matches the current navigation screen. Selection
    // swaps both the drawable and its size. For example, the selected Home tab shows tab.iconRes
    // at iconWidth × iconHeight, and the others show labelRes at indicatorWidth × indicatorHeight.
    val selected = appShell.navigationState.screen == screen
    val imageRes = if (selected) tab.iconRes else tab.labelRes
    val width = if (selected) tab.iconWidth else tab.indicatorWidth
    val height = if (selected) tab.iconHeight else tab.indicatorHeight
    Box(
        modifier = Modifier
            .size(tabSize)
            .testTag(testTag)
            .semantics(mergeDescendants = true) {
                contentDescription = label
                role = Role.Button
            }
            .noRippleClickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(imageRes),
            contentDescription = null,
            modifier = Modifier.size(width, height)
        )
    }
}

/**
 * The mini player is shown only while visible is true and a presentation exists. When showProgress
 * is false, playback position is not collected and the last presentation seen with progress on is
 * reused. The bar then stays frozen rather than emptying during its fade.
 */
@Composable
fun FadingAuthenticatedMinibar(
    visible: Boolean,
    app: AppShell,
    hazeState: HazeState,
    showProgress: Boolean = visible,
    modifier: Modifier = Modifier,
    onVisibilityChange: (Boolean) -> Unit = { _ -> }
) {
    // Wrapping the callback keeps the Unit-keyed DisposableEffect below calling the latest lambda
    // instead of the one captured on first entry.
    val currentOnVisibilityChange = rememberUpdatedState(onVisibilityChange)
    val currentSong = app.nowPlaying.currentSong(app.nowPlaying.currentSongId())
    // The flow is collected only while progress is shown. Otherwise position is fixed at 0, and
    // any freshly built presentation would show zero progress.
    val playbackPosition = if (showProgress) {
        app.nowPlaying.playbackPosition.collectAsState().value
    } else {
        0L
    }
    // Progress is position over duration, clamped to 0..1. For example, 30 000 ms of 120 000 ms
    // gives 0.25, and a position past the end gives 1. A duration of 0 or less gives 0 and avoids
    // dividing by zero. A null current song gives a null presentation.
    val currentPresentation = currentSong?.let { song ->
        AuthenticatedMinibarPresentation(
            song = song,
            isPlaying = app.nowPlaying.isPlaying,
            progress = if (app.nowPlaying.durationMs > 0L) {
                (playbackPosition.toFloat() / app.nowPlaying.durationMs).coerceIn(0f, 1f)
            } else {
                0f
            }
        )
    }

    // Starts as the presentation of the first composition, which can be null if nothing is playing
    // yet.
    var retainedPresentation by remember {
        mutableStateOf(currentPresentation)
    }

    // Remembers the latest presentation while progress is shown.
    SideEffect {
        if (showProgress && currentPresentation != null) {
            retainedPresentation = currentPresentation
        }
    }

    val presentation = select(
        condition = showProgress,
        whenTrue = currentPresentation,
        whenFalse = retainedPresentation
    )

    // Entry is instant. Exit fades linearly over 400 ms while the content lambda keeps being
    // composed. The content must therefore still resolve a non-null presentation during the fade,
    // which is what the retained value provides.
    AnimatedVisibility(
        visible = visible && presentation != null,
        modifier = modifier.fillMaxWidth(),
        enter = EnterTransition.None,
        exit = fadeOut(
            animationSpec = tween(
                durationMillis = 400,
                easing = LinearEasing
            )
        ),
        label = "player-mini-bar-visibility"
    ) {
        // This lives inside the animated content, so it enters when the bar first appears. It is
        // disposed only after the exit fade finishes. The callback thus gets true on show and
        // false once the bar is fully gone, not when visible turns false.
        DisposableEffect(Unit) {
            currentOnVisibilityChange.value(true)
            onDispose {
                currentOnVisibilityChange.value(false)
            }
        }
        presentation?.let { resolvedPresentation ->
            AuthenticatedMinibar(
                app = app,
                hazeState = hazeState,
                presentation = resolvedPresentation,
                showProgress = showProgress,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

/**
 * Renders the mini player card. It is a 24 dp rounded, blurred panel whose clicks log analytics
 * and then forward to the player, queue or playlist objects on app.
 */
@Composable
private fun AuthenticatedMinibar(
    app: AppShell,
    hazeState: HazeState,
    presentation: AuthenticatedMinibarPresentation,
    showProgress: Boolean,
    modifier: Modifier = Modifier
) {
    // Keyed on Unit, this logs one widget view each time the card enters composition. Every time
    // the bar reappears after fully fading out, another view is logged.
    LaunchedEffect(Unit) {
        TelemetryHub.instance.track(
            event = AnalyticsEvents.widgetView(
                widgetName = "mini_player",
                pageContext = PageTracker.instance.currentContext
            )
        )
    }

    val shape = RoundedCornerShape(24.dp)
    // A 15 dp blur with an 80% grey tint and no noise. The fallback tint matches, so the card
    // keeps the same colour where blur is unavailable.
    val style = HazeStyle(
        backgroundColor = Color.Transparent,
        tints = listOf(HazeTint(Color(0xCC303030))),
        blurRadius = 15.dp,
        noiseFactor = 0f,
        fallbackTint = HazeTint(Color(0xCC303030))
    )

    Box(
        modifier = modifier
            .fillMaxWidth()
            .testTag("player_mini_bar")
            .minibarSurface()
            .clip(shape)
            .hazeEffect(
                state = hazeState,
                style = style
            ) {
                blurEnabled = true
            },
        contentAlignment = Alignment.TopStart
    ) {
        MinibarInteractionRow(
            song = presentation.song,
            playing = presentation.isPlaying,
            progress = presentation.progress,
            showProgress = showProgress,
            onOpenSong = {
                TelemetryHub.instance.track(
                    event = AnalyticsEvents.widgetClick(
                        widgetName = "mini_player",
                        clickPosition = "song",
                        pageContext = PageTracker.instance.currentContext
                    )
                )
                app.playlistRepository.playPending()
            },
            onTogglePlay = {
                if (app.nowPlaying.isPlaying) {
                    TelemetryHub.instance.track(
                        event = AnalyticsEvents.widgetClick(
                            widgetName = "mini_player",
                            clickPosition = "pause",
                            pageContext = PageTracker.instance.currentContext
                        )
                    )
                }
                app.playbackQueue.togglePlayPause()
            },
            onOpenQueue = {
                TelemetryHub.instance.track(
                    event = AnalyticsEvents.widgetClick(
                        widgetName = "mini_player",
                        clickPosition = "playlist",
                        pageContext = PageTracker.instance.currentContext
                    )
                )
                app.playbackQueue.startAnimating()
            }
        )
    }
}


/**
 * A single row whose whole surface opens the song, with separate play/pause and queue targets at
 * the end. When showProgress is false, all three clickables are disabled and the row is
 * display-only. Layout from left to right: a 36 dp round cover, an 11.5 dp gap, the text area
 * taking the remaining weight, a 15 dp gap, then the two buttons.
 */
@Composable
fun MinibarInteractionRow(
    song: Song,
    playing: Boolean,
    progress: Float,
    showProgress: Boolean,
    onOpenSong: () -> Unit,
    onTogglePlay: () -> Unit,
    onOpenQueue: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(compactBarHeight)
            .testTag("player_mini_bar_open")
            .noRippleClickable(enabled = showProgress, onClick = onOpenSong)
            .padding(start = 4.5.dp, end = 1.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        CoverLabel(
            modifier = Modifier.size(36.dp),
            radius = 18.dp,
            id = song.coverUrl
        )
        Spacer(modifier = Modifier.width(11.5.dp))
        Box(modifier = Modifier.weight(1f)) {
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                // 50 dp is what follows the title: a 6 dp gap, a 1 dp divider, an 8 dp gap and the
                // artist's 35 dp minimum. In a 200 dp area the title gets at most 150 dp, so the
                // artist always keeps at least 35 dp before either text ellipsizes. The floor of 0
                // prevents a negative width when the area is narrower than 50 dp.
                val songTextAvailableWidth = (maxWidth - 50.dp).coerceAtLeast(0.dp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = song.title,
                        modifier = Modifier.widthIn(max = songTextAvailableWidth),
                        color = Color(0xFFE8E8E8),
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                        letterSpacing = 0.28.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Box(
                        modifier = Modifier
                            .width(1.dp)
                            .height(10.dp)
                            .background(Color(0xFF5A5A5A))
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // removePrefix strips only one leading "@". For example, "@name" shows as
                    // "name", while a name without it is unchanged.
                    Text(
                        text = song.artist.removePrefix("@"),
                        modifier = Modifier.widthIn(min = 35.dp),
                        color = Color(0xFFACACAC),
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                        letterSpacing = 0.24.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                    )
                }
            }
        }
        Spacer(modifier = Modifier.width(15.dp))
        // A negative spacing overlaps the two 44 dp touch boxes by 6 dp. The icons sit closer
        // together while each target keeps its full 44 dp.
        Row(
            horizontalArrangement = Arrangement.spacedBy((-6).dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            MinibarTransportButton(
                playing = playing,
                progress = progress,
                enabled = showProgress,
                onToggle = onTogglePlay
            )
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .testTag("player_mini_bar_queue")
                    .noRippleClickable(enabled = showProgress, onClick = onOpenQueue),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(DrawableIds.queue),
                    contentDescription = stringResource(ResourceIds.queueDescription),
                    modifier = Modifier.size(22.dp)
                )
            }
        }
    }
}

/**
 * Draws the progress ring and the play or pause glyph at the same 22 dp size, centred in a 44 dp
 * touch box. The ring is drawn first, so the glyph lies on top of it.
 */
@Composable
private fun MinibarTransportButton(
    playing: Boolean,
    progress: Float,
    enabled: Boolean,
    onToggle: () -> Unit
) {
    Box(
        modifier = Modifier
            .size(44.dp)
            .testTag("player_mini_bar_toggle")
            .noRippleClickable(enabled = enabled, onClick = onToggle),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.size(22.dp)) {
            drawProgressRing(progress)
        }
        Image(
            painter = painterResource(
                if (playing) DrawableIds.pause
                else DrawableIds.play
            ),
            contentDescription = null,
            modifier = Modifier.size(22.dp)
        )
    }
}

/**
 * Draws a 50%-white track circle and, when progress is positive, a white arc over it. Both are
 * inset by half the stroke so the 1.4 dp line stays inside the canvas. For example, a 22 dp canvas
 * gives an 11 dp outer radius and a track radius of 10.3 dp.
 */
private fun DrawScope.drawProgressRing(progress: Float) {
    val strokeWidth = 1.4.dp.toPx()
    val radius = size.minDimension / 2f
    drawCircle(
        color = Color.White.copy(alpha = 0.50f),
        radius = radius - strokeWidth / 2f,
        style = Stroke(width = strokeWidth)
    )
    // The arc starts at -90°, which is 12 o'clock, and sweeps clockwise. Progress 0.25 sweeps 90°
    // to 3 o'clock, and values above 1 are clamped to a full circle. A progress of 0 draws only
    // the track, which avoids a round-capped dot at the top.
    if (progress > 0f) {
        drawArc(
            color = Color.White,
            startAngle = -90f,
            sweepAngle = 360f * progress.coerceIn(0f, 1f),
            useCenter = false,
            topLeft = Offset(strokeWidth / 2f, strokeWidth / 2f),
            size = size.copy(
                width = size.width - strokeWidth,
                height = size.height - strokeWidth
            ),
            style = Stroke(
                width = strokeWidth,
                cap = StrokeCap.Round
            )
        )
    }
}

/**
 * An 82 dp bar with three tabs. The tap shield's colour comes from the navigation state and the
 * flags, and a bubble floats above the bar while generation runs. With hideTabs, the gradient and
 * the tab row are both dropped, but the shield still absorbs taps.
 */
@Composable
fun AuthenticatedTabBar(
    app: AppShell,
    accessMode: AccessLevel,
    onCreateAuthenticationRequested: (Long) -> Unit,
    onProfileRequested: (Long) -> Unit,
    modifier: Modifier = Modifier,
    showBackground: Boolean = false,
    showAccent: Boolean = false,
    showShield: Boolean = false,
    hideTabs: Boolean = false
) {
    val items = if (hideTabs) {
        emptyList()
    } else {
        tabBarItems(
            screen = app.navigationState.screen,
            subTab = app.navigationState.subTab
        )
    }
    // The shield and background flags are interchangeable here; either one forces the opaque
    // accent colour.
    val physicalBackground = showShield || showBackground
    // Order matters: a forced background wins over hideTabs, so showShield with hideTabs still
    // gives an opaque bar. Otherwise hidden tabs give transparent, and the rest follows
    // tabBarBackground.
    val targetColor = when {
        physicalBackground -> accentColor
        hideTabs -> Color.Transparent
        else -> tabBarBackground(
            screen = app.navigationState.screen,
            subTab = app.navigationState.subTab
        )
    }
    // This value is a duration in milliseconds. It is 200 only when showAccent is set and the
    // target is transparent, so returning to Home/Feed fades out over 200 ms. Every other change,
    // including fading to opaque, snaps at once.
    val shieldAlpha = tabBarShieldAlpha(targetColor, load = showAccent)
    val backgroundColor by animateColorAsState(
        targetValue = targetColor,
        animationSpec = if (shieldAlpha > 0) {
            tween(
                durationMillis = shieldAlpha,
                easing = LinearOutSlowInEasing
            )
        } else {
            snap()
        },
        label = "root-tab-background"
    )

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(bottomBarHeight)
            .testTag("bottom_navigation"),
        contentAlignment = Alignment.TopStart
    ) {
        // When a forced background is active, the accent is passed directly, bypassing the
        // animated colour. Turning the shield on is therefore always instant.
        AuthenticatedTabBarTouchShield(
            modifier = Modifier
                .fillMaxSize()
                .testTag("bottom_navigation_touch_shield"),
            color = if (physicalBackground) accentColor else backgroundColor,
            content = {
                if (items.isNotEmpty()) {
                    // The gradient is laid over the shield's own colour inside the content slot.
                    // On Home/Feed it can darken a transparent base without changing the animated
                    // colour.
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .background(
                                Brush.verticalGradient(colors = items)
                            )
                    )
                }
                if (!hideTabs) Row(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .width(tabRowWidth)
                        .padding(top = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(tabSpacing),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AuthenticatedTabItem(
                        appShell = app,
                        tab = MainTab.Home,
                        label = stringResource(ResourceIds.tabHome),
                        testTag = "bottom_nav_square",
                        screen = PageState.Home,
                        onClick = {
                            app.navigationState.navigateTo(PageState.Home)
                        }
                    )
                    AuthenticatedTabItem(
                        appShell = app,
                        tab = MainTab.Create,
                        label = stringResource(ResourceIds.tabCreate),
                        testTag = "bottom_nav_create",
                        screen = PageState.Create,
                        onClick = {
                            requestAccess(
                                accessMode = accessMode,
                                openCreate = app.createNavigator::open,
                                requestAuthentication = onCreateAuthenticationRequested
                            )
                        }
                    )
                    AuthenticatedTabItem(
                        appShell = app,
                        tab = MainTab.Me,
                        label = stringResource(ResourceIds.tabMe),
                        testTag = "bottom_nav_me",
                        screen = PageState.Mine,
                        onClick = {
                            if (accessMode == AccessLevel.Authenticated) {
                                app.navigationState.navigateTo(PageState.Mine)
                            } else {
                                onProfileRequested(System.nanoTime())
                            }
                        }
                    )
                }
            }
        )

        // The queue is read during composition, so the bubble appears and disappears with
        // recompositions that observe isRunning. The count fills the formatted string resource.
        if (app.generation.queue.isRunning) {
            val count = app.generation.queue.count
            // The bubble is about 9 + 18 + 9 = 36 dp tall and shifted up 44 dp, so it draws above
            // the bar with its bottom edge near -8 dp. The arrow below starts at that same -8 dp.
            Text(
                text = stringResource(ResourceIds.generationStarted, count),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(end = 12.dp)
                    .offset(y = (-44).dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White)
                    .padding(horizontal = 14.dp, vertical = 9.dp)
                    .testTag("generation_started_bubble"),
                color = Color(0xFF121212),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.28.sp,
                lineHeight = 18.sp,
                maxLines = 1
            )
            // Small triangle pointing from the bubble down to the create tab.
            Canvas(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(x = tabSize + tabSpacing, y = (-8).dp)
                    .size(width = 13.dp, height = 9.dp)
                    .testTag("generation_started_bubble_arrow")
            ) {
                // The path runs across the top edge of the 13 × 9 dp canvas and closes at the
                // bottom middle. The x offset of tabSize + tabSpacing is 115 dp from the bar's
                // centre, which equals the centre-to-centre distance of adjacent tabs (22 + 71 +
                // 22).
                drawPath(
                    path = Path().apply {
                        moveTo(0f, 0f)
                        lineTo(size.width, 0f)
                        lineTo(size.width / 2f, size.height)
                        close()
                    },
                    color = Color.White
                )
            }
        }
    }
}

/**
 * Picks between 88 dp when expanded and 61 dp when collapsed.
 */
fun minibarHeight(expanded: Boolean): Dp {
    return if (expanded) expandedBarHeight else collapsedBarHeight
}

/**
 * Returns opaque accent unless the screen is Home with the Feed sub-tab and admitted is false; in
 * that case it returns transparent. Setting admitted forces opaque even on Home/Feed. The tab bar
 * calls this without admitted, so the default false applies there.
 */
fun tabBarBackground(
    screen: PageState,
    subTab: Category = Category.Feed,
    admitted: Boolean = false
): Color {
    return if (admitted || screen != PageState.Home || subTab != Category.Feed) {
        accentColor
    } else {
        Color.Transparent
    }
}

fun tabBarItems(screen: PageState, subTab: Category): List<Color> {
    // Only Home with the Feed sub-tab gets gradient stops. Every other screen and sub-tab pair
    // gets an empty list, which the bar treats as "no gradient layer".
    return if (screen == PageState.Home && subTab == Category.Feed) {
        gradientColors
    } else {
        emptyList()
    }
}

// Duration in milliseconds of the background animation; 0 means no animation.
fun tabBarShieldAlpha(target: Color, load: Boolean): Int {
    // For example, a transparent target with load set gives 200. An accent target, or load unset,
    // gives 0, and the caller then uses snap().
    return if (load && target == Color.Transparent) 200 else 0
}

/**
 * Calls exactly one of the two lambdas. openCreate takes no arguments. The default timestamp is
 * read when the call is made, so a caller that omits it passes a new nanoTime reading each time.
 */
fun requestAccess(
    accessMode: AccessLevel,
    openCreate: () -> Unit,
    requestAuthentication: (Long) -> Unit,
    timestamp: Long = System.nanoTime()
) {
    if (accessMode == AccessLevel.Authenticated) {
        openCreate()
    } else {
        requestAuthentication(timestamp)
    }
}
