/*
 * Provides Compose loading views: a full-area brand state with logo and label, a card state with a
 * ring spinner and label, a compact load-more row, and the animated ring spinner they share. The
 * card state stores its own on-screen top in state from onGloballyPositioned. The pure function
 * computeAppCardLoadingTopGap turns that top, the screen height and the status bar height into top
 * padding. Because the position arrives only after layout, the first frame uses a top of 0 and a
 * later recomposition corrects the padding.
 */
package app.design

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.resources.ResourceIds
import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

@Composable
fun AppBrandLoadingState(
    modifier: Modifier = Modifier.fillMaxSize(),
    backgroundColor: Color = AppTheme2.DarkColors.cardAccent,
) {
    Box(
        modifier = modifier.background(backgroundColor),
        contentAlignment = Alignment.Center,
    ) {
        // The logo also gets LoadingContentAlpha on its own modifier, so its effective alpha is
        // 0.8 × 0.8 = 0.64, while the label stays at 0.8.
        Column(
            modifier = Modifier.alpha(LoadingContentAlpha),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BrandPullRefreshLogo(
                animate = true,
                modifier = Modifier.alpha(LoadingContentAlpha),
                size = 50.dp,
            )
            LoadingLabel(Color.White)
        }
    }
}

@Composable
fun AppCardLoadingState(
    modifier: Modifier = Modifier.fillMaxSize(),
    backgroundColor: Color = Color.Transparent,
) {
    // Holds the box's top edge in screen pixels; it stays 0f until the first layout pass reports a
    // position, and writing it triggers recomposition.
    var cardTopOnScreenPx by remember { mutableFloatStateOf(0f) }
    val density = LocalDensity.current
    val rootView = LocalView.current
    // Uses the root view's pixel height converted to dp, and falls back to the configuration's
    // screen height while the root view still reports 0.
    val screenHeightDp = with(density) {
        rootView.rootView.height
            .takeIf { rootHeight -> rootHeight > 0 }
            ?.toDp()
            ?: LocalConfiguration.current.screenHeightDp.dp
    }
    // Top status bar inset converts from pixels to dp so every input to the gap calculation shares
    // one unit.
    val statusBarHeightDp = with(density) {
        WindowInsets.statusBars.getTop(density).toDp()
    }

    // BoxWithConstraints supplies maxHeight and whether the height is bounded, both of which the
    // gap calculation needs.
    BoxWithConstraints(
        modifier = modifier
            .background(backgroundColor)
            .onGloballyPositioned { coordinates ->
                cardTopOnScreenPx = coordinates.positionOnScreen().y
            },
        contentAlignment = Alignment.TopCenter,
    ) {
        val topGap = computeAppCardLoadingTopGap(
            boxHeight = maxHeight,
            cardTopOnScreenDp = with(density) { cardTopOnScreenPx.toDp() },
            screenHeightDp = screenHeightDp,
            statusBarHeightDp = statusBarHeightDp,
            hasBoundedHeight = constraints.hasBoundedHeight,
        )
        Column(
            modifier = Modifier.padding(top = topGap),
            verticalArrangement = Arrangement.spacedBy(13.5.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            HHRingSpinner(size = 45.dp, color = Color.White)
            LoadingLabel(Color.White)
        }
    }
}

/**
 * Top padding that moves the loading content toward a fixed fraction of the screen below the
 * status bar, limited to the room the box has beyond its minimum content height.
 */
private fun computeAppCardLoadingTopGap(
    boxHeight: Dp,
    cardTopOnScreenDp: Dp,
    screenHeightDp: Dp,
    statusBarHeightDp: Dp,
    hasBoundedHeight: Boolean,
): Dp {
    // Height kept for the spinner and label; boxes at or below it get no gap, and the gap never
    // eats into it.
    val appCardMinContentHeightDp = 76.5.dp
    // With unbounded height, such as inside a vertically scrolling parent, maxHeight is not a
    // usable limit, so the function returns 0.
    if (hasBoundedHeight && boxHeight > appCardMinContentHeightDp) {
        if (screenHeightDp > 0.dp) {
            // For example, a screen of 800dp with a 24dp status bar gives 776 × 0.37695312 ≈
            // 292.5dp, so the target top is about 316.5dp.
            val availableExtraGap = (screenHeightDp - statusBarHeightDp)
                .coerceAtLeast(0.dp) * appCardGapExpansionDepth
            val desiredTopGap = statusBarHeightDp + availableExtraGap
            val actualTopGap = cardTopOnScreenDp
            // Continuing the example, a card whose top is at 100dp gives a push of 216.5dp; a card
            // already below the target gives a negative value.
            val extraToPush = desiredTopGap - actualTopGap
            // A 300dp box allows up to 223.5dp, so the 216.5dp push is kept; a 200dp box caps it
            // at 123.5dp.
            val maxPushTroughView = (boxHeight - appCardMinContentHeightDp)
                .coerceAtLeast(0.dp)

            // Negative pushes clamp to 0, so content is never moved above the box's top.
            return extraToPush.coerceIn(0.dp, maxPushTroughView)
        }
    }
    return 0.dp
}

@Composable
fun AppLoadMoreIndicator(
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    Row(
        modifier = modifier.alpha(LoadingContentAlpha),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner sits at 18dp, followed by an 8dp spacer, so the row stays compact beside its
        // 12sp label.
        HHRingSpinner(size = 18.dp, color = Color.White)
        Box(Modifier.size(8.dp))
        Text(
            text = stringResource(ResourceIds.loading),
            color = Color.White,
            fontSize = 12.sp,
            letterSpacing = 0.24.sp,
            lineHeight = 16.sp,
            style = LocalTextStyle.current.copy(
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
    }
}

@Composable
fun HHRingSpinner(
    size: Dp,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val transition = rememberInfiniteTransition(label = "hh-ring-spinner")
    // Rotates linearly from 0 to 360 degrees every 900ms and restarts, giving a constant speed
    // with no visible jump at the wrap.
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 900,
                easing = LinearEasing,
            ),
            repeatMode = RepeatMode.Restart,
        ),
        label = "hh-ring-spinner-angle",
    )

    Canvas(
        modifier = modifier.size(size),
    ) {
        // Ring geometry follows the smaller side of the canvas.
        val minDimension = min(this.size.width, this.size.height)
        // Stroke is 1/12 of the smaller side; for a 45dp spinner that is 3.75dp.
        val strokeWidth = minDimension * 0.083333336f
        // Ring diameter is 0.75 of the smaller side (33.75dp at 45dp); the stroke is centred on
        // this path, so the outer edge reaches 37.5dp and stays inside the canvas.
        val ringSize = minDimension * 0.375f * 2f
        // Centres the square ring bounds inside a canvas that may not be square.
        val topLeftX = (this.size.width - ringSize) / 2f
        val topLeftY = (this.size.height - ringSize) / 2f
        val topLeft = Offset(topLeftX, topLeftY)
        val arcSize = Size(ringSize, ringSize)

        // Draws a full circle at 30% of the colour's alpha as the static track behind the moving
        // arc.
        drawArc(
            color = color.copy(alpha = 0.3f),
            startAngle = 0f,
            sweepAngle = 360f,
            useCenter = false,
            topLeft = topLeft,
            size = arcSize,
            style = Stroke(
                width = strokeWidth,
                cap = StrokeCap.Butt,
            ),
        )
        // Draws a 77° arc at full colour from the animated angle; round caps extend each end by
        // half the stroke width.
        drawArc(
            color = color,
            startAngle = angle,
            sweepAngle = 77f,
            useCenter = false,
            topLeft = topLeft,
            size = arcSize,
            style = Stroke(
                width = strokeWidth,
                cap = StrokeCap.Round,
            ),
        )
    }
}

@Composable
private fun LoadingLabel(color: Color) {
    Text(
        text = stringResource(ResourceIds.loading),
        color = color,
        fontSize = 14.sp,
        letterSpacing = 0.28.sp,
        textAlign = TextAlign.Center,
        lineHeight = 18.sp,
        style = LocalTextStyle.current.copy(
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        ),
    )
}

/**
 * Shared by the brand state and the load-more row so their content dims by the same amount.
 */
private const val LoadingContentAlpha = 0.8f
/**
 * Fraction of the screen height below the status bar where the card state aims to place its
 * loading content.
 */
private const val appCardGapExpansionDepth = 0.37695312f
