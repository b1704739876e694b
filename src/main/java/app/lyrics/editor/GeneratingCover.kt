/*
 * Shows a cover placeholder for content that is still being generated. A static poster is always
 * drawn, and an animated WebP fades in over it whenever the cover's window bounds come within a 64
 * dp margin of the root view. The animated layer is only added on API 28 or later and when system
 * animators are enabled. That layer decodes the image into one ImageView and starts or stops
 * playback as the lifecycle enters or leaves STARTED. It clears the drawable when it leaves
 * composition. A separate shimmer text sweeps a highlight band across its text on a 2.5 second
 * loop.
 */
package app.lyrics.editor

import android.animation.ValueAnimator
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.resources.DrawableIds
import java.util.concurrent.atomic.AtomicInteger
import kotlin.ranges.coerceAtLeast

/**
 * Process-wide counter; getAndIncrement gives each cover a distinct id starting at 1, used only to
 * tag log messages.
 */
private val instanceIds = AtomicInteger(1)

@Composable
fun GeneratingCover(modifier: Modifier = Modifier) {
    val view = LocalView.current
    val nearViewportDp = 64.dp
    val nearViewportPx = with(LocalDensity.current) { nearViewportDp.toPx() }
    // remember keeps the id stable across recompositions, so a new id is taken only when a cover
    // enters composition afresh.
    val instanceId = remember { instanceIds.getAndIncrement() }
    var nearViewport by remember { mutableStateOf(false) }

    Box(
        modifier = modifier.onGloballyPositioned { coordinates ->
            val bounds = coordinates.boundsInWindow()
            // Window bounds are compared with the root view's size widened by the margin on every
            // side. For example, at density 2.625 the 64 dp margin is 168 px, so a cover whose
            // bottom sits at -100 px still counts as near, while one at -200 px does not. Detached
            // or zero-size layouts are never near.
            val visible = coordinates.isAttached &&
                bounds.width > 0f &&
                bounds.height > 0f &&
                bounds.right >= -nearViewportPx &&
                bounds.left <= view.width + nearViewportPx &&
                bounds.bottom >= -nearViewportPx &&
                bounds.top <= view.height + nearViewportPx
            // State is written only on a change, because this callback runs after every
            // positioning pass and each write would trigger recomposition.
            if (nearViewport != visible) {
                nearViewport = visible
                logDebug(
                    instanceId = instanceId,
                    message = "nearViewport=$visible bounds=$bounds root=${view.width}x${view.height}"
                )
            }
        },
    ) {
        // The poster is drawn first so it stays underneath and remains visible before fade-in,
        // after fade-out, and when the animated layer is skipped.
        GeneratingCoverPoster(modifier = Modifier.fillMaxSize())
        // AnimatedImageDrawable and ImageDecoder need API 28. areAnimatorsEnabled is false when
        // the user has turned animations off, and then only the poster shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && ValueAnimator.areAnimatorsEnabled()) {
            // Leaving the margin removes the animated cover from composition after the 150 ms
            // fade-out, which runs its dispose step. Coming back builds and decodes it again.
            AnimatedVisibility(
                visible = nearViewport,
                modifier = Modifier.fillMaxSize(),
                enter = fadeIn(animationSpec = tween(durationMillis = 300)),
                exit = fadeOut(animationSpec = tween(durationMillis = 150)),
            ) {
                AnimatedGeneratingCover(
                    instanceId = instanceId,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}

@Composable
private fun GeneratingCoverPoster(modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(DrawableIds.POSTER),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Crop,
    )
}

@Composable
private fun AnimatedGeneratingCover(
    instanceId: Int,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The ImageView and its decoded drawable are built once per context while in composition. If
    // decoding throws, the failure is logged and the poster resource is set instead, so this layer
    // still shows a still image.
    val view = remember(context) {
        ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
            val animatedDrawable = runCatching {
                val source = ImageDecoder.createSource(resources, DrawableIds.ANIMATED_WEBP)
                ImageDecoder.decodeDrawable(source)
            }.onFailure { error ->
                Log.w("GeneratingCover", "instance=$instanceId animated WebP decode failed; using poster", error)
            }.getOrNull()
            if (animatedDrawable != null) {
                setImageDrawable(animatedDrawable)
                logDebug(
                    instanceId,
                    "decoded=${animatedDrawable.javaClass.simpleName} size=${animatedDrawable.intrinsicWidth}x${animatedDrawable.intrinsicHeight}",
                )
            } else {
                setImageResource(DrawableIds.POSTER)
            }
        }
    }
    // This is null when decoding failed or the result is not animated. Every playback call is then
    // skipped, but dispose still clears the view.
    val drawable = view.drawable as? AnimatedImageDrawable
    DisposableEffect(lifecycleOwner, drawable) {
        // Records whether start was called, so that stop is issued only after a start and repeated
        // events with an unchanged state do nothing.
        var playing = false
        // Every event re-reads the current state rather than trusting the event type. For example,
        // ON_STOP drops below STARTED and stops playback, and ON_START resumes it.
        val observer = LifecycleEventObserver { _, _ ->
            val shouldPlay = drawable != null && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            if (shouldPlay != playing) {
                if (shouldPlay) {
                    drawable?.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
                    drawable?.start()
                    logDebug(instanceId, "playback=start")
                } else {
                    drawable?.stop()
                    logDebug(instanceId, "playback=stop")
                }
                playing = shouldPlay
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // If the lifecycle is already at least STARTED, playback begins immediately and repeats
        // forever.
        val shouldPlay = drawable != null && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        if (shouldPlay) {
            drawable?.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
            drawable?.start()
            logDebug(instanceId, "playback=start")
            playing = true
        }
        // Runs when the lifecycle owner or drawable changes, or when the cover leaves composition
        // after its fade-out.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            if (playing) {
                drawable?.stop()
                logDebug(instanceId, "playback=stop reason=dispose")
            }
            // Dropping the drawable releases the ImageView's hold on the decoded animation.
            view.setImageDrawable(null)
            logDebug(instanceId, "drawable=released")
        }
    }
    // The factory hands back the remembered view, so the same ImageView is shown rather than a new
    // one.
    AndroidView(
        factory = { view },
        modifier = modifier,
    )
}

@Composable
fun GeneratingShimmerText(
    text: String,
    baseColor: Color,
    highlightColor: Color,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight? = null,
    maxLines: Int = 1,
    overflow: TextOverflow = TextOverflow.Ellipsis,
) {
    val transition = rememberInfiniteTransition(label = "generating-title-shimmer")
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 2500,
                easing = LinearEasing,
            ),
        ),
        label = "generating-title-shimmer-phase",
    )
    // Starts at 1 so the gradient has a nonzero span before the first layout. It resets when the
    // text changes, and the measured width then replaces it.
    var textWidth by remember(text) { mutableFloatStateOf(1f) }
    // The gradient spans twice the text width and slides from -2w..0 to 0..2w. Its highlight stop
    // at 0.5 therefore moves from -w to +w, inside a band 0.6w wide. For example, with w = 200 at
    // progress 0.75, start is -100 and end is 300, which puts the highlight at x = 100.
    val brush = Brush.linearGradient(
        colorStops = arrayOf(
            0f to baseColor,
            0.35f to baseColor,
            0.5f to highlightColor,
            0.65f to baseColor,
            1f to baseColor,
        ),
        start = Offset(x = (progress * 2f - 2f) * textWidth, y = 0f),
        end = Offset(x = progress * 2f * textWidth, y = 0f),
    )
    // onTextLayout feeds the measured width back, kept at least 1 so the gradient never collapses.
    // A changed width recomposes the brush with the new span.
    Text(
        text = text,
        modifier = modifier,
        style = TextStyle(
            brush = brush,
            fontSize = fontSize,
            fontWeight = fontWeight,
        ),
        maxLines = maxLines,
        overflow = overflow,
        onTextLayout = { result ->
            textWidth = result.size.width.toFloat().coerceAtLeast(1f)
        },
    )
}

// Diagnostic hook; intentionally a no-op.
private fun logDebug(instanceId: Int, message: String) {}
