/*
 * Draws remote cover images with Compose and Coil. Each request is sized to the measured box, and
 * the wait is covered by a blurred placeholder, a flat colour or the previous image. The first
 * CachedAsyncImage turns a RemoteImage and the box size into a request and tracks the load
 * callbacks in several state flags. It fades the loaded image in over a blur layer unless a cache
 * hit, an earlier finished fade or disabled animations let it appear at once. CrossfadeImage keeps
 * two image slots and fades from the visible one to the other once the new image reports success,
 * with crossfadeAlpha turning slot state into layer opacity; the url overloads build a RemoteImage
 * and delegate.
 */
package app.image

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.device2.DeviceInfo
import coil3.SingletonImageLoader
import coil3.compose.AsyncImage
import coil3.decode.DataSource
import coil3.memory.MemoryCache
import coil3.request.crossfade

/**
 * Identity used to compare images: the cache key when set, otherwise the URL. A null image yields
 * null, which CrossfadeImage treats as a request to clear both slots.
 */
private fun RemoteImage?.displayKey(): String? = this?.cacheKey ?: this?.url

/**
 * Shared by the default background of CachedAsyncImage, by ArtworkPlaceholder and by the public
 * placeholderColor getter, so all three draw the same colour.
 */
private val CoverPlaceholderColor = Color(0xFF27272A)

/** Colour drawn behind covers until they load. */
val placeholderColor: Color get() = CoverPlaceholderColor

/**
 * Shows one image whose request is rebuilt when the image, measured size, content scale or
 * crossfade flag changes. Nothing is requested until the box has a non-zero size. With crossfade,
 * per-image state is keyed by the caller's key, and the memory cache key of the last success
 * becomes the placeholder of the next request.
 */
@Composable
fun CachedAsyncImage(
    image: RemoteImage?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    backgroundColor: Color = CoverPlaceholderColor,
    artworkFallback: Boolean = false,
    placeholderPainter: Painter? = null,
    errorPainter: Painter? = null,
    blurPlaceholder: Boolean = true,
    crossfade: Boolean = false,
    key: Any? = image?.cacheKey,
) {
    val context = LocalContext.current
    // With crossfade, the state below survives URL changes that keep the same key. Without it,
    // every new URL resets that state.
    val effectiveKey: Any? = if (crossfade) key else image?.url
    // Remembered per effective key, so the memory cache key stored by onSuccess carries over to
    // the next request under the same key.
    val diskCacheKeyHolder = remember(effectiveKey) { CoverDiskCacheKeyHolder() }
    // Starts at zero and is filled by onSizeChanged; the recomposition that follows is what
    // produces the first request.
    val displaySize = remember { mutableStateOf(IntSize.Zero) }
    val widthPx = displaySize.value.width
    val heightPx = displaySize.value.height
    // Null for a null image or before layout, so the AsyncImage below is not composed without a
    // real size. The holder value is read only when this block recomputes, not whenever the holder
    // changes.
    val request = remember(context, image, widthPx, heightPx, contentScale, crossfade) {
        if (image == null || widthPx <= 0 || heightPx <= 0) {
            null
        } else {
            val baseRequest = ArtworkLoader.buildImageRequest(
                context = context,
                image = image,
                widthPx = widthPx,
                heightPx = heightPx,
                applyCenterCrop = contentScale == ContentScale.Crop,
            )
            // Coil's own crossfade is turned off because the alpha layer below does the fading.
            // The key stored from the last success becomes the placeholder, so the old bitmap is
            // shown while the new one loads.
            if (crossfade) {
                baseRequest.newBuilder()
                    .crossfade(false)
                    .apply {
                        diskCacheKeyHolder.value()?.let { placeholderMemoryCacheKey(it) }
                    }
                    .build()
            } else {
                baseRequest
            }
        }
    }
    // The blur request is built without a size, so it does not depend on the measured box.
    val blurImage = remember(image) { image?.toBlurPlaceholder() }
    val blurRequest = remember(context, blurImage) {
        ArtworkLoader.buildImageRequest(
            context = context,
            image = blurImage,
        )
    }
    // Set to true by onSuccess and onError and back to false by onLoading. While it is false and a
    // blur is shown, fadeTarget keeps the image at alpha 0.
    val isLoading = remember(effectiveKey) { mutableStateOf(false) }
    // True only after a success, so the end-of-fade listener can tell a finished success fade from
    // an error.
    val fadeRequested = remember(effectiveKey) { mutableStateOf(false) }
    // Reset for each URL and measured size; holds whether the last success came from the memory or
    // disk cache.
    val fadeRequestSettled = remember(image?.url, displaySize.value) { mutableStateOf(false) }
    // With crossfade, once these become true they stop later loads under the same effective key
    // from fading. showPreviousApplied also removes the blurred image layer.
    val showCurrentApplied = remember(effectiveKey) { mutableStateOf(false) }
    val showPreviousApplied = remember(effectiveKey) { mutableStateOf(false) }
    // Evaluated when the request is built: true if Coil's memory cache already holds an entry for
    // the request's memory key.
    val transientDiskHit = remember(request, crossfade) {
        crossfade && request?.memoryCacheKey?.let { memoryKey ->
            SingletonImageLoader.get(context).memoryCache?.get(MemoryCache.Key(memoryKey)) != null
        } ?: false
    }
    // True when an earlier success under the same effective key left a memory cache key in the
    // holder.
    val transientMemoryHit = remember(request, crossfade) {
        crossfade && diskCacheKeyHolder.value() != null
    }
    // A MotionDurationScale factor of 0 in the composition's coroutine context means animations
    // are disabled, so the fade is skipped. This is checked only with crossfade.
    val reducedMotion = if (crossfade) {
        rememberCoroutineScope()
            .coroutineContext[MotionDurationScale]
            ?.scaleFactor == 0f
    } else {
        false
    }
    // The blur layer is used for images that ask for the artwork placeholder, or for a missing
    // image when artworkFallback is set.
    val showBlur = blurPlaceholder &&
        (image?.usesArtworkPlaceholder == true || (image == null && artworkFallback))
    // When set, the image is shown at full opacity without fading in.
    val skipFade = crossfade &&
        (
            transientDiskHit ||
                fadeRequestSettled.value ||
                transientMemoryHit ||
                showCurrentApplied.value ||
                reducedMotion
            )
    // Example: with a blur shown and no cache hit, the target is 0 before loading. onSuccess sets
    // isLoading, the target becomes 1 and the image fades in over 500 ms. Without a blur the
    // target is always 1, so the image is opaque at once. An error also sets the target to 1, so
    // the error painter shows.
    val fadeTarget = if (!skipFade && showBlur && !isLoading.value) 0f else 1f
    val currentImageAlpha by animateFloatAsState(
        targetValue = fadeTarget,
        animationSpec = if (skipFade) {
            // snap jumps straight to the target, so a skipped fade never shows a partial alpha.
            snap()
        } else {
            tween(durationMillis = 500)
        },
        label = "cover-image-fade",
    ) { alpha ->
        if (
            alpha == 1f &&
            fadeRequested.value
        ) {
            // Runs when the image reaches full opacity after a success. It removes the blurred
            // image layer and, with crossfade, makes skipFade true for the rest of this key. After
            // an error fadeRequested is false, so the blur stays.
            showPreviousApplied.value = true
            showCurrentApplied.value = true
        }
    }
    // Clipping keeps the enlarged blur inside the bounds, and the measured size drives the request
    // above.
    Box(
        modifier = modifier
            .clipToBounds()
            .onSizeChanged { size ->
                displaySize.value = size
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The caller's placeholder painter is drawn only when no blur layer is used, and it sits
        // under the image.
        if (placeholderPainter != null && !showBlur) {
            Image(
                painter = placeholderPainter,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = contentScale,
            )
        }
        // A flat background fills the area before the blur source has loaded.
        if (showBlur) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(backgroundColor),
            )
            // The blurred image is dropped once the success fade has completed or when the fade is
            // skipped.
            if (
                !showPreviousApplied.value &&
                !skipFade &&
                blurImage != null
            ) {
                AsyncImage(
                    model = blurRequest,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // Scaled 10% past the box and clipped by the outer clipToBounds, so
                            // the soft blurred edges fall outside the visible area.
                            scaleX = 1.1f
                            scaleY = 1.1f
                        }
                        .blur(16.dp),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        // Composed last, so the image draws above the blur with the animated alpha.
        if (request != null) {
            AsyncImage(
                model = request,
                contentDescription = contentDescription,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Read inside the layer block, so alpha changes during the tween redraw
                        // the layer without rebuilding the image.
                        alpha = currentImageAlpha
                    },
                error = errorPainter,
                contentScale = contentScale,
                onLoading = {
                    isLoading.value = false
                    fadeRequested.value = false
                    if (!(crossfade && showCurrentApplied.value)) {
                        // With crossfade, once this key has been shown a reload keeps the blur
                        // hidden. Otherwise each new load brings the blur back until its fade
                        // completes.
                        showPreviousApplied.value = false
                    }
                },
                onSuccess = { success ->
                    if (crossfade) {
                        // Stored for the next request under the same key, which uses it as its
                        // placeholder and counts as a transientMemoryHit.
                        diskCacheKeyHolder.set(success.result.memoryCacheKey)
                    }
                    val loadedFromAnyCache = success.result.dataSource == DataSource.MEMORY_CACHE ||
                        success.result.dataSource == DataSource.DISK
                    fadeRequestSettled.value = loadedFromAnyCache
                    isLoading.value = true
                    fadeRequested.value = true
                    if (
                        crossfade &&
                        (
                            transientDiskHit ||
                                fadeRequestSettled.value ||
                                transientMemoryHit ||
                                showCurrentApplied.value ||
                                reducedMotion
                            )
                    ) {
                        // With crossfade and any skip reason, the applied flags are set at once
                        // instead of waiting for the end-of-fade listener.
                        showPreviousApplied.value = true
                        showCurrentApplied.value = true
                    }
                },
                onError = {
                    isLoading.value = true
                    fadeRequested.value = false
                },
            )
        }
    }
}

/**
 * Takes a raw URL, builds a RemoteImage in the given namespace and derives artworkFallback from
 * that namespace.
 */
@Composable
fun CachedAsyncImage(
    url: String?,
    cacheNamespace: String,
    cacheKey: String? = null,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    backgroundColor: Color = CoverPlaceholderColor,
    placeholderPainter: Painter? = null,
    errorPainter: Painter? = null,
    blurPlaceholder: Boolean = true,
    crossfade: Boolean = false,
) {
    // Rebuilt only when URL, namespace or cache key change, so the image stays stable across
    // recompositions and the remember blocks keyed on it keep their state.
    val image = remember(url, cacheNamespace, cacheKey) {
        RemoteImage.create(
            namespace = cacheNamespace,
            identity = cacheKey ?: "",
            url = url,
        )
    }
    // The key prefers the caller's cacheKey, so with crossfade the inner state is shared across
    // URL changes that keep that key.
    CachedAsyncImage(
        image = image,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale,
        backgroundColor = backgroundColor,
        artworkFallback = ThumbnailUrls.isCoverNamespace(cacheNamespace),
        placeholderPainter = placeholderPainter,
        errorPainter = errorPainter,
        blurPlaceholder = blurPlaceholder,
        crossfade = crossfade,
        key = cacheKey ?: image?.cacheKey,
    )
}

/**
 * Cross-fades between two image slots. The visible slot stays opaque while the other slot loads
 * the new image, and the fade runs for fadeDurationMillis only after that slot reports success.
 */
@Composable
fun CrossfadeImage(
    image: RemoteImage?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    fadeDurationMillis: Int = 420,
    key: Any? = Unit,
    crossfade: Boolean = false,
) {
    val displayKey = image.displayKey()
    // With crossfade, each display key change also changes the transition key. All slot state is
    // then recreated with the new image already in slot 0, so the first effect finds it visible
    // and snaps. The two-slot fade therefore runs only without crossfade, and with crossfade the
    // background image covers the load instead.
    val transitionKey: Any? = if (crossfade) key to displayKey else key
    val context = LocalContext.current
    val displaySize = remember { mutableStateOf(IntSize.Zero) }
    val boxConfiguration = LocalConfiguration.current
    val widthPx = displaySize.value.width
    val heightPx = displaySize.value.height
    val imageDisplayMetrics = context.resources.displayMetrics
    val screenWidth = DeviceInfo.getWidthPixels(imageDisplayMetrics)
    val screenHeight = DeviceInfo.getHeightPixels(imageDisplayMetrics)
    // Used only as a remember key below, so a changed fit result rebuilds the request and resets
    // imageRequestKey.
    val thumbnailSize = remember(
        context,
        boxConfiguration,
        widthPx,
        heightPx,
        image?.usesArtworkPlaceholder,
    ) {
        ThumbnailUrls.fitSize(
            requestedWidth = widthPx,
            requestedHeight = heightPx,
            bitmapWidth = screenWidth,
            bitmapHeight = screenHeight,
            usesCdnSizeVariant = image?.usesArtworkPlaceholder == true,
        )
    }
    // Null before layout. A null image is passed on to buildImageRequest as is.
    val request = remember(context, image, widthPx, heightPx, thumbnailSize, contentScale, crossfade) {
        if (widthPx <= 0 || heightPx <= 0) {
            null
        } else {
            val builder = ArtworkLoader.buildImageRequest(
                context = context,
                image = image,
                widthPx = widthPx,
                heightPx = heightPx,
                applyCenterCrop = contentScale == ContentScale.Crop,
            ).newBuilder()
            if (crossfade) {
                builder.crossfade(false)
            }
            builder.build()
        }
    }
    // Progress of the fade into targetSlot: 1 at rest, and 0 when a new image has just been
    // staged.
    val progress = remember(transitionKey) { Animatable(1f) }
    // Images for slot 0 and slot 1; currentSlot holds the index of the fully visible one.
    val currentImage = remember(transitionKey) { mutableStateOf(image) }
    val nextImage = remember(transitionKey) { mutableStateOf<RemoteImage?>(null) }
    val currentSlot = remember(transitionKey) { mutableIntStateOf(0) }
    // targetSlot is the slot being faded in. renderedSlot is set by that slot's onSuccess and is
    // what lets the second effect start the animation.
    val targetSlot = remember(transitionKey) { mutableStateOf<Int?>(null) }
    val renderedSlot = remember(transitionKey) { mutableStateOf<Int?>(null) }
    val requestData = request?.data
    val memoryKey = request?.memoryCacheKey
    // Reset to false whenever the transition key, fit size, request data or memory key change. It
    // becomes true when an image matching the display key loads, which hides the background image.
    val imageRequestKey = remember(
        transitionKey,
        thumbnailSize,
        requestData,
        memoryKey,
    ) {
        mutableStateOf(false)
    }
    // Dropped when the blur source has the same URL as the image, leaving no separate background
    // to show.
    val backgroundImage = remember(image) {
        image?.toBlurPlaceholder()?.takeUnless { it.url == image?.url }
    }
    val backgroundRequest = remember(context, backgroundImage) {
        ArtworkLoader.buildImageRequest(
            context = context,
            image = backgroundImage,
        )
    }
    // Read during composition so the second effect restarts when either slot's image changes.
    val currentTransitionKey = currentImage.value.displayKey()
    val nextTransitionKey = nextImage.value.displayKey()
    LaunchedEffect(displayKey) {
        // A null display key clears both slots and any pending fade.
        val nextKey = displayKey ?: run {
            progress.snapTo(1f)
            currentImage.value = null
            nextImage.value = null
            currentSlot.intValue = 0
            targetSlot.value = null
            renderedSlot.value = null
            return@LaunchedEffect
        }
        val currentVisibleKey = (
            if (currentSlot.intValue == 0) currentImage.value
            else nextImage.value
            ).displayKey()
        // When the requested image is already visible, any pending target is cancelled and it is
        // shown fully.
        if (nextKey == currentVisibleKey) {
            progress.snapTo(1f)
            targetSlot.value = null
            renderedSlot.value = null
            return@LaunchedEffect
        }
        // Stages the image in the hidden slot. Example: slot 0 shows A and the key becomes B. Then
        // slot is 1, nextImage is B, targetSlot is 1 and progress is 0, so slot 0 stays at alpha 1
        // and slot 1 at 0 until B loads.
        val slot = 1 - currentSlot.intValue
        progress.snapTo(0f)
        renderedSlot.value = null
        if (slot == 0) {
            currentImage.value = image
        } else {
            nextImage.value = image
        }
        targetSlot.value = slot
    }
    LaunchedEffect(
        renderedSlot.value,
        targetSlot.value,
        displayKey,
        currentTransitionKey,
        nextTransitionKey,
    ) {
        // Waits until the target slot has rendered. Because the effect restarts when its keys
        // change, a fade in progress is cancelled when the display key changes again.
        val slot = targetSlot.value
        if (slot == null || renderedSlot.value != slot) {
            return@LaunchedEffect
        }
        val expectedKey = displayKey
        val renderedKey =
            if (slot == 0) currentTransitionKey
            else nextTransitionKey
        // Ignores a success from a slot image that is no longer the requested one.
        if (renderedKey != expectedKey) {
            return@LaunchedEffect
        }
        // Example: at progress 0.25 the incoming slot draws at 0.25 and the outgoing slot at 0.75.
        progress.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = fadeDurationMillis,
                easing = FastOutSlowInEasing,
            ),
        )
        // Commits the swap: the faded-in slot becomes current, and crossfadeAlpha drops the old
        // slot to alpha 0.
        currentSlot.intValue = slot
        targetSlot.value = null
        renderedSlot.value = null
        progress.snapTo(1f)
    }
    // Read during composition, so each frame of the progress animation recomposes and updates both
    // layers.
    val targetSlotValue = targetSlot.value
    val progressValue = progress.value
    // A new transition key discards this whole subtree, including the AsyncImage state inside it.
    key(transitionKey) {
        Box(
            modifier = modifier
                .clipToBounds()
                .onSizeChanged { size ->
                    displaySize.value = size
                },
            contentAlignment = Alignment.TopStart,
        ) {
            if (crossfade) {
                // A flat colour layer sits under both slots.
                ArtworkPlaceholder(modifier = Modifier.fillMaxSize())
            }
            currentImage.value?.let { currentImageValue ->
                val currentRequest = if (currentImageValue == image) {
                    request
                } else {
                    remember(context, currentImageValue, widthPx, heightPx, thumbnailSize, contentScale, crossfade) {
                        if (widthPx <= 0 || heightPx <= 0) {
                            null
                        } else {
                            val builder = ArtworkLoader.buildImageRequest(
                                context = context,
                                image = currentImageValue,
                                widthPx = widthPx,
                                heightPx = heightPx,
                                applyCenterCrop = contentScale == ContentScale.Crop,
                            ).newBuilder()
                            if (crossfade) {
                                builder.crossfade(false)
                            }
                            builder.build()
                        }
                    }
                }
                currentRequest?.let { activeRequest ->
                    AsyncImage(
                        model = activeRequest,
                        contentDescription = contentDescription,
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                // currentSlot is passed as state and read at draw time; targetSlot
                                // and progress are values captured in this composition.
                                alpha = crossfadeAlpha(
                                    targetSlot = targetSlotValue,
                                    progress = progressValue,
                                    currentSlot = currentSlot,
                                    slot = 0,
                                )
                            },
                        contentScale = contentScale,
                        onSuccess = {
                            if (currentImageValue.displayKey() == displayKey) {
                                // A success from either slot for the current display key hides the
                                // background.
                                imageRequestKey.value = true
                            }
                            if (targetSlot.value == 0 && currentImageValue.displayKey() == displayKey) {
                                // Only the target slot's success for the current key starts the
                                // fade.
                                renderedSlot.value = 0
                            }
                        },
                    )
                }
            }
            // Slot 1 mirrors slot 0, with its own request and its own success handling.
            nextImage.value?.let { nextImageValue ->
                val nextRequest = if (nextImageValue == image) {
                    request
                } else {
                    remember(context, nextImageValue, widthPx, heightPx, thumbnailSize, contentScale, crossfade) {
                        if (widthPx <= 0 || heightPx <= 0) {
                            null
                        } else {
                            val builder = ArtworkLoader.buildImageRequest(
                                context = context,
                                image = nextImageValue,
                                widthPx = widthPx,
                                heightPx = heightPx,
                                applyCenterCrop = contentScale == ContentScale.Crop,
                            ).newBuilder()
                            if (crossfade) {
                                builder.crossfade(false)
                            }
                            builder.build()
                        }
                    }
                }
                nextRequest?.let { pendingRequest ->
                    AsyncImage(
                        model = pendingRequest,
                        contentDescription = contentDescription,
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                alpha = crossfadeAlpha(
                                    targetSlot = targetSlotValue,
                                    progress = progressValue,
                                    currentSlot = currentSlot,
                                    slot = 1,
                                )
                            },
                        contentScale = contentScale,
                        onSuccess = {
                            if (nextImageValue.displayKey() == displayKey) {
                                imageRequestKey.value = true
                            }
                            if (targetSlot.value == 1 && nextImageValue.displayKey() == displayKey) {
                                renderedSlot.value = 1
                            }
                        },
                    )
                }
            }
            // The background image stays until an image for the current key has loaded.
            if (
                crossfade &&
                !imageRequestKey.value &&
                backgroundImage != null
            ) {
                // Drawn after both slots, so it covers them until imageRequestKey becomes true.
                AsyncImage(
                    model = backgroundRequest,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}

/**
 * Opacity of one slot. Example: with targetSlot 1, currentSlot 0 and progress 0.4, slot 1 gets 0.4
 * and slot 0 gets 0.6. With no target, the current slot gets 1 and the other slot 0.
 */
private fun crossfadeAlpha(
    targetSlot: Int?,
    progress: Float,
    currentSlot: MutableIntState,
    slot: Int,
): Float = when {
    targetSlot == slot -> progress
    targetSlot != null && currentSlot.intValue == slot -> 1f - progress
    targetSlot == null && currentSlot.intValue == slot -> 1f
    else -> 0f
}

/**
 * A plain box filled with the shared placeholder colour, sized by the caller's modifier.
 */
@Composable
fun ArtworkPlaceholder(
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .background(CoverPlaceholderColor),
    )
}

/**
 * Takes a raw URL for CrossfadeImage. The cache key only feeds RemoteImage.create, while the
 * transition key still comes from key.
 */
@Composable
fun CrossfadeImage(
    url: String?,
    cacheNamespace: String,
    cacheKey: String? = null,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    fadeDurationMillis: Int = 420,
    key: Any? = Unit,
    crossfade: Boolean = false,
) {
    // Remembered per URL, namespace and cache key, so the display key stays stable across
    // recompositions.
    val image = remember(url, cacheNamespace, cacheKey) {
        RemoteImage.create(
            namespace = cacheNamespace,
            identity = cacheKey ?: "",
            url = url,
        )
    }
    CrossfadeImage(
        image = image,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale,
        fadeDurationMillis = fadeDurationMillis,
        key = key,
        crossfade = crossfade,
    )
}
