package app.image

import android.content.Context
import android.graphics.BitmapFactory
import app.device2.DeviceInfo
import coil3.ComponentRegistry
import coil3.Extras
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.decode.BitmapFactoryDecoder
import coil3.decode.Decoder
import coil3.disk.DiskCache
import coil3.disk.directory
import coil3.fetch.SourceFetchResult
import coil3.intercept.Interceptor
import coil3.memory.MemoryCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.CachePolicy
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.ImageResult
import coil3.request.Options
import coil3.request.SuccessResult
import coil3.request.crossfade
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Image loading helpers for remote artwork: builds the image loader and the
 * requests it runs, sized to their target and keyed per size.
 *
 * Caching uses the image loading library's own caches:
 *  - Memory cache: 12.5% budget
 *  - Disk cache: up to 200 MB in "hh-image-cache"
 */
object ArtworkLoader {

    /** Extras key holding the original URL of a request that fetches a resized variant. */
    private val originalUrlKey = Extras.Key<String?>(null)

    // ------------------------------------------------------------------
    // ImageLoader construction
    // ------------------------------------------------------------------

    fun buildImageLoader(context: Context): ImageLoader {
        val dispatcher = okhttp3.Dispatcher()
        dispatcher.maxRequests = 8
        dispatcher.maxRequestsPerHost = 4

        val okHttpClient = okhttp3.OkHttpClient.Builder()
            .dispatcher(dispatcher)
            .protocols(listOf(okhttp3.Protocol.HTTP_1_1))
            .connectTimeout(15L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .callTimeout(60L, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

        val components = ComponentRegistry.Builder()
        // Retries a failed resized variant with the original URL and drops
        // one-pixel artwork from the disk cache.
        components.add(CacheEvictingInterceptor)
        // Rejects one-pixel artwork before it is decoded.
        components.add(OnePixelCheckFactory())
        components.add(OkHttpNetworkFetcherFactory(okHttpClient), Uri::class)

        val builder = ImageLoader.Builder(context)
            .components(components.build())
            .memoryCache { buildMemoryCache(context) }
            .diskCache { buildDiskCache(context) }
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
        return builder.crossfade(150).build()
    }

    /** Memory cache with a 12.5% budget. */
    private fun buildMemoryCache(context: Context): MemoryCache {
        val builder = MemoryCache.Builder()
            .maxSizePercent(context, 0.125)
        return builder.build()
    }

    private fun buildDiskCache(context: Context): DiskCache {
        val diskCacheDir = context.cacheDir.resolve("hh-image-cache")
        return DiskCache.Builder().directory(diskCacheDir)
            .maxSizeBytes(200L * 1024 * 1024) // 200 MB
            .build()
    }

    private object CacheEvictingInterceptor : Interceptor {

        private suspend fun fetchAndEvict(chain: Interceptor.Chain): ImageResult {
            val result = try {
                chain.proceed()
            } catch (e: Exception) {
                // Cancellation is rethrown rather than wrapped, so a cancelled request never turns
                // into a failure that evicts or retries.
                if (e is CancellationException) throw e
                // Other exceptions become a failed result, so the one-pixel check below and the
                // fallback retry still run.
                ErrorResult(null, chain.request, e)
            }
            // Eviction happens only for one-pixel failures, and uses the disk cache of the loader
            // that raised them.
            val diskCache = ((result as? ErrorResult)?.throwable as? OnePixelArtworkException)?.imageLoader?.diskCache
            if (diskCache != null) {
                // This follows the same precedence as the request's own key: the explicit key when
                // set, otherwise the URL string.
                val cacheKey = chain.request.diskCacheKey
                    ?: chain.request.data.toString()
                diskCache.remove(cacheKey)
            }
            return result
        }

        override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
            // The fallback is read before fetching because it lives on the request that is about
            // to run.
            val fallbackUrl = chain.request.extras.get(originalUrlKey)
            val originalResult = fetchAndEvict(chain)
            // A retry happens only after a failure, and only when the fallback differs from what
            // was just fetched, so a URL is never fetched twice in a row.
            if (originalResult !is ErrorResult || fallbackUrl == null || fallbackUrl == chain.request.data) {
                return originalResult
            }
            val newBuilder = chain.request.newBuilder()
                .data(fallbackUrl)
            // Clearing the fallback on the retried request means the retry cannot fall back again,
            // so there is at most one retry.
            newBuilder.extras.set(originalUrlKey, null)
            val newChain = chain.withRequest(newBuilder.build())
            return fetchAndEvict(newChain)
        }
    }

    private class OnePixelCheckFactory : Decoder.Factory {

        private val delegate = BitmapFactoryDecoder.Factory()

        override fun create(
            result: SourceFetchResult,
            options: Options,
            imageLoader: ImageLoader,
        ): Decoder? {
            val inner = delegate.create(result, options, imageLoader)
            return OnePixelCheckDecoder(result, imageLoader, inner)
        }

        private class OnePixelCheckDecoder(
            private val result: SourceFetchResult,
            private val imageLoader: ImageLoader,
            private val inner: Decoder,
        ) : Decoder {

            // Reads only the bounds from a peeked stream, so the wrapped decoder still gets the full source.
            override suspend fun decode() = run {
                val checkOptions = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                // If the header cannot be read, the bounds stay at -1, and the wrapped decoder
                // deals with the bad data.
                BitmapFactory.decodeStream(
                    result.source.source().peek().inputStream(),
                    null,
                    checkOptions,
                )
                if (checkOptions.outWidth == 1 && checkOptions.outHeight == 1) {
                    // The interceptor looks for this exception type in the failed result to evict
                    // the entry and retry with the original URL.
                    throw OnePixelArtworkException(imageLoader)
                }
                inner.decode()
            }
        }
    }

    // ------------------------------------------------------------------
    // Public API
    // ------------------------------------------------------------------

    fun loadImages(
        context: Context,
        images: List<RemoteImage>,
        widthPx: Int = DeviceInfo.getWidthPixels(context.resources.displayMetrics),
        heightPx: Int = widthPx,
        applyCenterCrop: Boolean = true
    ): List<RequestHandle> {
        if (images.isEmpty()) return emptyList()

        val imageLoader = SingletonImageLoader.get(context)
        // Images sharing a cache key, or a URL when there is no key, are requested once; the first
        // occurrence wins.
        val uniqueImages = images.distinctBy { it.cacheKey ?: it.url }

        return uniqueImages.map { image ->
            val req = buildImageRequest(
                context = context,
                image = image,
                widthPx = widthPx,
                heightPx = heightPx,
                applyCenterCrop = applyCenterCrop
            )
            val handle = imageLoader.enqueue(req)
            RequestHandle(handle.job)
        }
    }

    fun buildImageRequest(
        context: Context,
        image: RemoteImage?,
        widthPx: Int? = null,
        heightPx: Int? = null,
        applyCenterCrop: Boolean = false
    ): ImageRequest {
        // A missing width or height is passed as 0.
        val (targetWidthPx, targetHeightPx) = ThumbnailUrls.fitSize(
            requestedWidth = widthPx ?: 0,
            requestedHeight = heightPx ?: 0,
            bitmapWidth = DeviceInfo.getWidthPixels(context.resources.displayMetrics),
            bitmapHeight = DeviceInfo.getHeightPixels(context.resources.displayMetrics),
            usesCdnSizeVariant = image?.usesArtworkPlaceholder == true,
        )
        // A placeholder image fitted to the full screen is never cropped.
        val hitVariantCap = image?.usesArtworkPlaceholder == true &&
                targetWidthPx == DeviceInfo.getWidthPixels(context.resources.displayMetrics) &&
                targetHeightPx == DeviceInfo.getHeightPixels(context.resources.displayMetrics)
        // This shadows the parameter, so every later use sees the adjusted value.
        val applyCenterCrop = applyCenterCrop && !hitVariantCap

        // A resized URL is built only when both sides are positive; if none can be built, the
        // original URL is used.
        val resolvedUrl: String? = if (image?.usesCdnSizeVariant == true && targetWidthPx > 0 && targetHeightPx > 0) {
            ThumbnailUrls.buildUrl(image.url, targetWidthPx, targetHeightPx, applyCenterCrop) ?: image.url
        } else {
            image?.url
        }
        // This is false when the image is null or when no resized URL was built.
        val isRewritten = resolvedUrl != null && resolvedUrl != image?.url

        // For example, a 300x200 crop gives "|crop-300x200", so the key "abc" becomes
        // "abc|crop-300x200".
        val sizeTag = if (targetWidthPx > 0 && targetHeightPx > 0) {
            // Size suffix so each size of the same image gets its own cache key
            "|${if (applyCenterCrop) "crop" else "fit"}-${targetWidthPx}x${targetHeightPx}"
        } else ""

        val builder = ImageRequest.Builder(context)
            .data(resolvedUrl)
            .apply {
                // resolvedUrl, not image.url, is what gets fetched; keep the
                // original so a failed resized fetch can be retried with it
                if (isRewritten) {
                    extras.set(originalUrlKey, image?.url)
                }
                image?.cacheKey?.let {
                    // Size-tagged key so different sizes of the same image
                    // are cached separately
                    diskCacheKey(it + sizeTag)
                    // This key is size-tagged only when the URL was rewritten
                    memoryCacheKey(
                        if (isRewritten) "$it$sizeTag" else it
                    )
                }
                // When either side is not positive, no size is set on the request.
                if (targetWidthPx > 0 && targetHeightPx > 0) {
                    size(targetWidthPx, targetHeightPx)
                }
            }
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
        return builder.crossfade(150)
            .listener(NoOpRequestListener())
            .build()
    }

    /**
     * Returns the center-cropped thumbnail URL for [sourceUrl] at [widthPx] x [heightPx],
     * or [sourceUrl] itself when none can be built.
     */
    fun resizeUrl(sourceUrl: String, widthPx: Int, heightPx: Int): String {
        return ThumbnailUrls.buildUrl(sourceUrl, widthPx, heightPx, cropToFill = true) ?: sourceUrl
    }

    // ------------------------------------------------------------------
    // Internal helpers
    // ------------------------------------------------------------------

    /**
     * Thrown by the one-pixel check when the CDN serves 1x1 artwork. [imageLoader]
     * is kept so [CacheEvictingInterceptor] can remove the entry from the disk
     * cache of the loader the failing request ran against.
     */
    private class OnePixelArtworkException(
        val imageLoader: ImageLoader,
    ) : IOException("CDN returned one-pixel artwork")

    class NoOpRequestListener : ImageRequest.Listener {
        override fun onSuccess(request: ImageRequest, result: SuccessResult) = Unit

        override fun onStart(request: ImageRequest) = Unit

        override fun onCancel(request: ImageRequest) = Unit

        override fun onError(request: ImageRequest, result: ErrorResult) = Unit
    }
}
