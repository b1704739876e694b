/*
 * Draws the launch splash as layers over a brand-color background: full-screen artwork, an
 * optional intro video with its poster or a retained frame, a scaled logo, and either rotating
 * captions or a static wordmark, with a placeholder covering everything until ready. Each image
 * load, success or failure, flips a remembered flag, and together these flags form revealReady,
 * which removes the placeholder and gates three effects. Those effects start the controller's
 * fade, report onFinished, and after two frames tell the controller that the static frame or video
 * surface is attached. The player view hands the controller a callback that snapshots its
 * TextureView into a bitmap.
 */
package app.splash

import app.resources.DrawableIds
import app.resources.FontRes
import app.resources.LayoutRes
import app.resources.ResourceIds
import android.content.Context
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.allowHardware
import app.devicephone.BackgroundMode
import java.lang.ref.WeakReference
import app.log.Logger

@Composable
fun LaunchSplashScreen(
    controller: SplashPlayer,
    state: LaunchSplashState,
    ownerToken: Any,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onFinished: () -> Unit = {},
) {
    // Swallow back presses while the splash is showing.
    BackHandler {}
    // Each flag below turns true once its image's load settles, whether it succeeded or failed, so
    // a missing drawable cannot hold the splash back forever.
    val artworkUnavailable = remember { mutableStateOf(false) }
    val logoShown = remember { mutableStateOf(false) }
    val videoReady = remember { mutableStateOf(false) }
    val fallbackShown = remember { mutableStateOf(false) }
    val captionShown = remember { mutableStateOf(false) }
    // Stable identity for the video surface across recompositions, kept apart from ownerToken,
    // which keys the static-image ownership.
    val ownerHolder = remember { Any() }
    val introVideoRequired = state.mode == BackgroundMode.INTRO_VIDEO && !state.isStaticFallback
    val artworkReady = isArtworkUnavailable(artworkUnavailable)
    val logoReady = isLogoShown(logoShown)
    // The wordmark gates the reveal only when no intro video plays, and the poster only when one
    // does: INTRO_VIDEO with isStaticFallback true waits on the wordmark, not the poster.
    val staticContentReady = introVideoRequired || isFallbackShown(fallbackShown)
    val introVideoReady = !introVideoRequired || isVideoReady(videoReady)
    val revealReady = artworkReady && logoReady && staticContentReady && introVideoReady
    val rootDescription = stringResource(ResourceIds.splashContentDescription)
    // Waits two frames so the recomposition that drops the placeholder can reach the screen before
    // the controller starts fading.
    LaunchedEffect(state.isVideoFadingOut, revealReady) {
        if (state.isVideoFadingOut && revealReady) {
            withFrameNanos { }
            withFrameNanos { }
            controller.startFade()
        }
    }
    // In static-image mode the controller learns of the owner on entry and clears it on exit,
    // including when the mode changes and this block leaves composition.
    if (state.mode == BackgroundMode.STATIC_IMAGE) {
        DisposableEffect(controller, ownerToken) {
            controller.onStaticOwnerReady(ownerToken)
            OwnerDisposable(player = controller, owner = ownerToken)
        }
    }
    // The placeholder settling is enough to finish on its own; otherwise finishing needs a session
    // and a full reveal. The effect may call onFinished again whenever a key changes while the
    // condition still holds.
    LaunchedEffect(state.mode, revealReady, isCaptionShown(captionShown)) {
        if (isCaptionShown(captionShown) ||
            (state.mode != BackgroundMode.WAITING_FOR_SESSION && revealReady)
        ) {
            onFinished()
        }
    }
    LaunchedEffect(controller, ownerToken, state.mode, enabled, revealReady) {
        // Intro video attaches even when enabled is false; the other modes need enabled.
        val attachAllowed = state.mode == BackgroundMode.INTRO_VIDEO || enabled
        if (state.mode == BackgroundMode.WAITING_FOR_SESSION || !attachAllowed || !revealReady) {
            return@LaunchedEffect
        }
        withFrameNanos { }
        withFrameNanos { }
        // Each run reaches the controller at most once, with the owner matching the mode:
        // ownerToken for static frames, ownerHolder for the video surface.
        when (state.mode) {
            BackgroundMode.STATIC_IMAGE -> controller.markStaticFrameAttached(ownerToken)
            BackgroundMode.INTRO_VIDEO -> controller.onSurfaceReady(ownerHolder)
            BackgroundMode.WAITING_FOR_SESSION -> Unit
        }
    }
    // Children paint in order, so later layers cover earlier ones and the placeholder ends on top.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .alpha(state.opacity)
            .clipToBounds()
            .background(BrandDark)
            .testTag("launch_splash_root")
            .semantics {
                // Exposes the test tags as resource IDs to UI automation.
                testTagsAsResourceId = true
                contentDescription = rootDescription
            }
            .pointerInput(Unit) {
                // Every pointer change is consumed, so taps never fall through to content beneath
                // the splash.
                awaitPointerEventScope { drainPointerEvents() }
            },
    ) {
        // Background artwork cropped to fill; either load outcome sets the flag so the reveal can
        // proceed.
        val fallbackArtwork = rememberLaunchArtwork(DrawableIds.splashBackground)
        AsyncImage(
            model = fallbackArtwork,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            onSuccess = { setArtworkUnavailable(artworkUnavailable, true) },
            onError = {
                setArtworkUnavailable(artworkUnavailable, true)
                Logger.e("LaunchSplash", "stage=artwork_unavailable")
            },
            alignment = Alignment.Center,
            contentScale = ContentScale.Crop,
        )
        val playVideoVisuals = state.mode == BackgroundMode.INTRO_VIDEO && !state.isStaticFallback
        if (playVideoVisuals) {
            val introArtwork = rememberLaunchArtwork(DrawableIds.introVideoPoster)
            AsyncImage(
                model = introArtwork,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                onSuccess = { setVideoReady(videoReady, true) },
                onError = { setVideoReady(videoReady, true) },
                alignment = Alignment.Center,
                contentScale = ContentScale.Crop,
            )
            val retainedFrame = state.retainedVideoFrame
            // A retained frame replaces the live player view; once the splash finishes or starts
            // fading out without one, only the poster remains.
            if (retainedFrame != null) {
                Image(
                    bitmap = retainedFrame.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    alignment = Alignment.Center,
                    contentScale = ContentScale.Crop,
                )
            } else if (!state.isFinished && !state.isVideoFadingOut) {
                // The view stays invisible until the first video frame arrives, leaving the poster
                // showing; update registers the surface with the controller and onRelease
                // unregisters it.
                AndroidView(
                    factory = { viewContext -> createPlayerView(viewContext) },
                    modifier = Modifier
                        .fillMaxSize()
                        .alpha(if (state.hasVideoFrame) 1f else 0f),
                    onRelease = { playerView -> detachVideoSurface(controller, ownerHolder, playerView) },
                    update = { playerView -> attachVideoSurface(controller, ownerHolder, playerView) },
                )
            }
        }
        // Scales against a 375 by 812 dp reference using the tighter axis: a 360 by 800 dp screen
        // gives min(0.96, 0.985) = 0.96.
        val layoutScale = minOf(this.maxWidth.value / 375f, this.maxHeight.value / 812f)
        // Static mode caps the scale at 1 so the logo never grows past its reference size; at 0.96
        // the logo is 72 dp.
        val logoScale = if (playVideoVisuals) layoutScale else minOf(1f, layoutScale)
        val logoSize = 75.dp * logoScale
        // Top offset is a fixed fraction of height: 800 dp tall in video mode gives 800 × 307 /
        // 812, about 302.5 dp.
        val logoTop = this.maxHeight * ((if (playVideoVisuals) 307f else 309f) / 812f)
        val logoEntranceAlpha = if (playVideoVisuals) {
            // In video mode the logo's entrance follows playback position.
            SloganRotator.alphaAt(state.videoPositionMillis)
        } else {
            1f
        }
        val logoSource = rememberLaunchArtwork(
            if (playVideoVisuals) DrawableIds.introLogo else DrawableIds.staticLogo,
        )
        AsyncImage(
            model = logoSource,
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = logoTop)
                .size(logoSize)
                .testTag("launch_splash_logo")
                .graphicsLayer {
                    alpha = logoEntranceAlpha
                    // Slides up into place as it fades in: at scale 1 and alpha 0.5 the logo sits
                    // 15 dp below its final spot, reaching 0 at full alpha.
                    translationY = (logoScale * 30f).dp.toPx() * (1f - logoEntranceAlpha)
                },
            onSuccess = { setLogoShown(logoShown, true) },
            onError = { setLogoShown(logoShown, true) },
            contentScale = ContentScale.Fit,
        )
        if (playVideoVisuals) {
            val density = LocalDensity.current
            val captions = listOf(
                stringResource(ResourceIds.splashCaptionFirst),
                stringResource(ResourceIds.splashCaptionSecond),
                stringResource(ResourceIds.splashCaptionThird),
            )
            // captionProgress drives the slide, while the layer re-reads the same alpha for
            // opacity.
            val captionProgress = SloganRotator.fadeInAlpha(state.videoPositionMillis)
            val captionSize = 23f * logoScale
            // Sizes are set in dp and converted to sp through density, which keeps them at dp size
            // regardless of the system font scale.
            val captionLineHeight = 20f * logoScale
            // The offset leaves a gap the size of the text below the logo: at scale 1 on an 812 dp
            // screen, 307 + 75 + 23 = 405 dp. The 20 dp slot is shorter than the 23 dp text, and
            // unbounded wrapContentHeight lets the text measure taller than the slot.
            Text(
                text = SloganRotator.currentSlogan(state.videoPositionMillis, captions),
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = logoTop + (logoSize + captionSize.dp))
                    .height(captionLineHeight.dp)
                    .wrapContentHeight(unbounded = true)
                    .testTag("launch_splash_caption")
                    .graphicsLayer {
                        alpha = SloganRotator.fadeInAlpha(state.videoPositionMillis)
                        translationY = (logoScale * 30f).dp.toPx() * (1f - captionProgress)
                    },
                color = Color.White,
                fontSize = with(density) { captionSize.dp.toSp() },
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily(Font(FontRes.splashCaption, FontWeight.Medium)),
                letterSpacing = with(density) { (-1.38f * logoScale).dp.toSp() },
                lineHeight = with(density) { captionLineHeight.dp.toSp() },
                maxLines = 1,
                style = TextStyle(
                    shadow = Shadow(
                        color = Color.Black.copy(alpha = 0.1f),
                        blurRadius = with(density) { (12f * logoScale).dp.toPx() },
                    ),
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
            )
        } else {
            // Static wordmark at a fixed fraction of height; its load settling is what lets
            // staticContentReady pass outside intro video.
            val wordmarkArtwork = rememberLaunchArtwork(DrawableIds.staticWordmark)
            AsyncImage(
                model = wordmarkArtwork,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = this.maxHeight * 0.48686332f)
                    .size(width = (125f * logoScale).dp, height = (logoScale * 20.833f).dp),
                onSuccess = { setFallbackShown(fallbackShown, true) },
                onError = { setFallbackShown(fallbackShown, true) },
                contentScale = ContentScale.Fit,
            )
        }
        // Covers everything while waiting for a session or until every gating load settles; its
        // own load result sets captionShown, which the finish effect accepts on its own.
        if (state.mode == BackgroundMode.WAITING_FOR_SESSION || !revealReady) {
            val placeholderArtwork = rememberLaunchArtwork(DrawableIds.splashPlaceholder)
            AsyncImage(
                model = placeholderArtwork,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .background(BrandDark)
                    .testTag("launch_splash_placeholder"),
                onSuccess = { setCaptionShown(captionShown, true) },
                onError = {
                    setCaptionShown(captionShown, true)
                    Logger.e("LaunchSplash", "stage=placeholder_unavailable")
                },
                alignment = Alignment.Center,
                contentScale = ContentScale.Crop,
            )
        }
    }
}
/**
 * Builds a Coil request for a drawable resource, rebuilt only when context or resource changes;
 * allowHardware(false) asks Coil for software bitmaps.
 */
@Composable
private fun rememberLaunchArtwork(resId: Int): ImageRequest {
    val context = LocalContext.current
    return remember(context, resId) {
        ImageRequest.Builder(context).data(resId).allowHardware(false).build()
    }
}

/**
 * Shared by the root and placeholder backgrounds.
 */
private val BrandDark: Color = Color(0xFF78C6EE)

/**
 * Inflated without a parent; zoom mode crops the video to fill, shutter color 0 is transparent,
 * and the view takes no touch, focus or accessibility role.
 */
private fun createPlayerView(context: Context): PlayerView =
    (LayoutInflater.from(context).inflate(LayoutRes.splashPlayerView, null) as PlayerView).apply {
        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        setShutterBackgroundColor(0)
        useController = false
        isClickable = false
        isFocusable = false
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

private fun detachVideoSurface(player: SplashPlayer, owner: Any, view: PlayerView) {
    // Detaches the controller's surface for this owner before unbinding the view from the player.
    player.detachVideoSurface(owner)
    view.player = null
}

private fun attachVideoSurface(player: SplashPlayer, owner: Any, view: PlayerView) {
    // Held weakly so the capture callback kept by the controller does not keep the view alive; if
    // the surface is not a TextureView, the callback always returns null.
    val textureHolder = WeakReference(view.videoSurfaceView as? TextureView)
    player.attachVideoSurface(owner) {
        val textureView = textureHolder.get()
        // Returns null when the view is gone, its surface is not yet available, or it has no size.
        if (textureView == null || !textureView.isAvailable || textureView.width <= 0 || textureView.height <= 0) {
            null
        } else {
            val maxDimension = 1024f
            // Caps the longer side at 1024 px without upscaling: 1920 by 1080 gives scale 0.533
            // and a 1024 by 576 bitmap, while 800 by 600 stays as is.
            val scale = minOf(1f, maxDimension / maxOf(textureView.width, textureView.height))
            // coerceAtLeast(1) keeps a thin view from rounding a side to zero: 4000 by 2 becomes
            // 1024 by 1.
            textureView.getBitmap(
                (textureView.width * scale).toInt().coerceAtLeast(1),
                (textureView.height * scale).toInt().coerceAtLeast(1),
            )
        }
    }
    // Binds the view to the controller's player after the capture callback is registered.
    view.player = player.getPlayer()
}

/**
 * Reading value during composition subscribes the caller, so a setter call from an image callback
 * recomposes and reruns the keyed effects.
 */
private fun isArtworkUnavailable(state: MutableState<Boolean>): Boolean = state.value
private fun setArtworkUnavailable(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isVideoReady(state: MutableState<Boolean>): Boolean = state.value
private fun setVideoReady(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isLogoShown(state: MutableState<Boolean>): Boolean = state.value
private fun setLogoShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isFallbackShown(state: MutableState<Boolean>): Boolean = state.value
private fun setFallbackShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isCaptionShown(state: MutableState<Boolean>): Boolean = state.value
private fun setCaptionShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
