/*
 * Shows a pull-to-refresh logo that plays as an animated image on a timed loop when allowed, and
 * as a still frame otherwise. The public entry applies the size. Below Android P it draws a
 * Compose Image, and from P on it takes the animated path. The animated path decodes the same
 * resource twice, as a bitmap for the still frame and as an animated drawable, and hosts both in
 * one remembered ImageView. A main-thread Handler drives playback, and a lifecycle observer and
 * the effect's disposal reset it.
 */
package app.design

import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.resources.DrawableIds
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
private fun AnimatedBrandPullRefreshLogo(animate: Boolean, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val resources = context.resources

    // Decoded once per Resources instance. If decoding throws, this is null, and still-frame calls
    // then leave the view's current image as it is.
    val staticBitmap = remember(resources) {
        runCatching {
            ImageDecoder.decodeBitmap(
                ImageDecoder.createSource(resources, DrawableIds.brandPullRefreshLogo)
            )
        }.getOrNull()
    }

    // Null when decoding fails or the resource is not animated. In that case playAnimation returns
    // at once and posts no callbacks.
    val animatedDrawable = remember(resources) {
        runCatching {
            ImageDecoder.decodeDrawable(
                ImageDecoder.createSource(resources, DrawableIds.brandPullRefreshLogo)
            ) as? AnimatedImageDrawable
        }.getOrNull()
    }

    val imageView = remember(context) {
        ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            importantForAccessibility = ImageView.IMPORTANT_FOR_ACCESSIBILITY_NO
            // Preference order: the animated drawable, then the decoded bitmap, then the raw
            // resource id.
            when {
                animatedDrawable != null -> setImageDrawable(animatedDrawable)
                staticBitmap != null -> setImageBitmap(staticBitmap)
                else -> setImageResource(DrawableIds.brandPullRefreshLogo)
            }
        }
    }

    // Each composition gets its own handler, so removeCallbacksAndMessages(null) clears only the
    // timers this logo posted.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    DisposableEffect(lifecycleOwner, animatedDrawable, animate, staticBitmap) {
        fun showStaticFrame() {
            animatedDrawable?.stop()
            if (staticBitmap != null) {
                imageView.setImageBitmap(staticBitmap)
            }
        }

        // Plays the animation once, falls back to the static frame after 851 ms and repeats every 1.5 s
        // while animation is enabled and the lifecycle is at least STARTED.
        fun playAnimation() {
            val drawable = animatedDrawable ?: return
            if (!animate || !lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                showStaticFrame()
                return
            }
            imageView.setImageDrawable(drawable)
            // Zero repeats makes each start() play a single pass. The loop comes from reposting,
            // not from the drawable repeating.
            drawable.repeatCount = 0
            if (!drawable.isRunning) {
                drawable.start()
            }
            // One cycle: start at 0 ms, still frame at 851 ms, next start at 1500 ms, so the still
            // frame shows for 649 ms of each cycle.
            mainHandler.postDelayed({
                showStaticFrame()
            }, 851L)
            mainHandler.postDelayed({
                playAnimation()
            }, 1500L)
        }

        fun updateAnimationState() {
            // Clearing pending timers first stops a lifecycle event from stacking a second loop on
            // top of the running one.
            mainHandler.removeCallbacksAndMessages(null)
            showStaticFrame()
            if (animate && animatedDrawable != null && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                playAnimation()
            }
        }

        // Every lifecycle event re-runs the check, so dropping below STARTED stops the loop and
        // coming back restarts it.
        val observer = LifecycleEventObserver { _, _ -> updateAnimationState() }
        lifecycleOwner.lifecycle.addObserver(observer)

        updateAnimationState()

        // Disposal also runs when any effect key changes, so a new animate value tears down the
        // old loop before the effect starts again.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            mainHandler.removeCallbacksAndMessages(null)
            showStaticFrame()
        }
    }

    // The factory returns the remembered view, so recomposition reuses the same ImageView rather
    // than building a new one.
    AndroidView(
        modifier = modifier,
        factory = { imageView }
    )
}

@Composable
fun BrandPullRefreshLogo(
    animate: Boolean,
    modifier: Modifier = Modifier,
    size: Dp = 30.dp
) {
    val baseModifier = modifier.then(Modifier.size(size))
    // Animated images need ImageDecoder, which is only available from Android P on.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        Image(
            painter = painterResource(DrawableIds.brandPullRefreshLogo),
            contentDescription = null,
            modifier = baseModifier,
            contentScale = ContentScale.Fit
        )
    } else {
        AnimatedBrandPullRefreshLogo(animate, baseModifier)
    }
}
