package app.image

import android.content.Context
import android.graphics.BitmapFactory
import app.device2.DeviceInfo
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
    private val originalUrlKey = b5.l_2.c_2<String?>(null)

    // ------------------------------------------------------------------
    // ImageLoader construction
    // ------------------------------------------------------------------

    fun buildImageLoader(context: Context): b5.r_2 {
        val dispatcher = mm.p_2()
        dispatcher.j(8)
        dispatcher.k(4)

        val okHttpClient = mm.y_2.a_2()
            .g(dispatcher)
            .Q(listOf(mm.z_2.HTTP_1_1))
            .e(15L, TimeUnit.SECONDS)
            .S(30L, TimeUnit.SECONDS)
            .d(60L, TimeUnit.SECONDS)
            .T(true)
            .b()

        val components = b5.h_2.a_2()
        // Retries a failed resized variant with the original URL and drops
        // one-pixel artwork from the disk cache.
        components.i(CacheEvictingInterceptor)
        // Rejects one-pixel artwork before it is decoded.
        components.g(OnePixelCheckFactory())
        components.h(n5.c_2.g(okHttpClient), b5.g0_2::class)

        val builder = b5.r_2.a_2(context)
            .f(components.p())
            .j { buildMemoryCache(context) }
            .g { buildDiskCache(context) }
            .k(p5.c_2.ENABLED)
            .h(p5.c_2.ENABLED)
        return p5.h_2.b(builder, 150).c()
    }

    /** Memory cache with a 12.5% budget. */
    private fun buildMemoryCache(context: Context): k5.d_2 {
        val builder = k5.d_2.a_2()
            .c(context, 0.125)
        return builder.b()
    }

    private fun buildDiskCache(context: Context): f5.a_2 {
        val diskCacheDir = context.cacheDir.resolve("hh-image-cache")
        return f5.b_2.a(f5.a_2.a_3(), diskCacheDir)
            .c(200L * 1024 * 1024) // 200 MB
            .a()
    }

    private object CacheEvictingInterceptor : h5.c_2 {

        private suspend fun fetchAndEvict(chain: h5.c_2.a_2): p5.i_2 {
            val result = try {
                chain.b()
            } catch (e: Exception) {
                // Cancellation is rethrown rather than wrapped, so a cancelled request never turns
                // into a failure that evicts or retries.
                if (e is CancellationException) throw e
                // Other exceptions become a failed result, so the one-pixel check below and the
                // fallback retry still run.
                p5.e_2(null, chain.a(), e)
            }
            // Eviction happens only for one-pixel failures, and uses the disk cache of the loader
            // that raised them.
            val diskCache = ((result as? p5.e_2)?.c() as? OnePixelArtworkException)?.imageLoader?.d()
            if (diskCache != null) {
                // This follows the same precedence as the request's own key: the explicit key when
                // set, otherwise the URL string.
                val cacheKey = chain.a().i()
                    ?: chain.a().d().toString()
                diskCache.remove(cacheKey)
            }
            return result
        }

        override suspend fun a(chain: h5.c_2.a_2): p5.i_2 {
            // The fallback is read before fetching because it lives on the request that is about
            // to run.
            val fallbackUrl = chain.a().k().c(originalUrlKey)
            val originalResult = fetchAndEvict(chain)
            // A retry happens only after a failure, and only when the fallback differs from what
            // was just fetched, so a URL is never fetched twice in a row.
            if (originalResult !is p5.e_2 || fallbackUrl == null || fallbackUrl == chain.a().d()) {
                return originalResult
            }
            val newBuilder = p5.f_2.A(chain.a(), null, 1, null)
                .c(fallbackUrl)
            // Clearing the fallback on the retried request means the retry cannot fall back again,
            // so there is at most one retry.
            newBuilder.g().b(originalUrlKey, null)
            val newChain = chain.c(newBuilder.a())
            return fetchAndEvict(newChain)
        }
    }

    private class OnePixelCheckFactory : e5.k_2.a_2 {

        private val delegate = e5.e_2.c_2()

        override fun a(
            result: g5.n_2,
            options: p5.n_2,
            imageLoader: b5.r_2,
        ): e5.k_2? {
            val inner = delegate.a(result, options, imageLoader)
            return OnePixelCheckDecoder(result, imageLoader, inner)
        }

        private class OnePixelCheckDecoder(
            private val result: g5.n_2,
            private val imageLoader: b5.r_2,
            private val inner: e5.k_2,
        ) : e5.k_2 {

            // Reads only the bounds from a peeked stream, so the wrapped decoder still gets the full source.
            override suspend fun a() = run {
                val checkOptions = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                // If the header cannot be read, the bounds stay at -1, and the wrapped decoder
                // deals with the bad data.
                BitmapFactory.decodeStream(
                    result.b().b0().peek().e0(),
                    null,
                    checkOptions,
                )
                if (checkOptions.outWidth == 1 && checkOptions.outHeight == 1) {
                    // The interceptor looks for this exception type in the failed result to evict
                    // the entry and retry with the original URL.
                    throw OnePixelArtworkException(imageLoader)
                }
                inner.a()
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

        val imageLoader = b5.c0_2.a(context)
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
            val handle = imageLoader.c(req)
            RequestHandle(handle.a())
        }
    }

    fun buildImageRequest(
        context: Context,
        image: RemoteImage?,
        widthPx: Int? = null,
        heightPx: Int? = null,
        applyCenterCrop: Boolean = false
    ): p5.f_2 {
        // A missing width or height is passed as 0.
        val (targetWidthPx, targetHeightPx) = ThumbnailUrls.fitSize(
            widthPx = widthPx ?: 0,
            heightPx = heightPx ?: 0,
            screenWidthPx = DeviceInfo.getWidthPixels(context.resources.displayMetrics),
            screenHeightPx = DeviceInfo.getHeightPixels(context.resources.displayMetrics),
            isFullScreen = image?.usesArtworkPlaceholder == true,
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

        val builder = p5.f_2.a_2(context)
            .c(resolvedUrl)
            .apply {
                // resolvedUrl, not image.url, is what gets fetched; keep the
                // original so a failed resized fetch can be retried with it
                if (isRewritten) {
                    g().b(originalUrlKey, image?.url)
                }
                image?.cacheKey?.let {
                    // Size-tagged key so different sizes of the same image
                    // are cached separately
                    i(it + sizeTag)
                    // This key is size-tagged only when the URL was rewritten
                    e(
                        if (isRewritten) "$it$sizeTag" else it
                    )
                }
                // When either side is not positive, no size is set on the request.
                if (targetWidthPx > 0 && targetHeightPx > 0) {
                    o(targetWidthPx, targetHeightPx)
                }
            }
            .j(p5.c_2.ENABLED)
            .f(p5.c_2.ENABLED)
        return p5.h_2.c(builder, 150)
            .h(NoOpRequestListener())
            .a()
    }

    /**
     * Returns the center-cropped thumbnail URL for [sourceUrl] at [widthPx] x [heightPx],
     * or [sourceUrl] itself when none can be built.
     */
    fun resizeUrl(sourceUrl: String, widthPx: Int, heightPx: Int): String {
        return ThumbnailUrls.buildUrl(sourceUrl, widthPx, heightPx, applyCenterCrop = true) ?: sourceUrl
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
        val imageLoader: b5.r_2,
    ) : IOException("CDN returned one-pixel artwork")

    class NoOpRequestListener : p5.f_2.d_2 {
        override fun a(request: p5.f_2, result: p5.r_2) = Unit

        override fun b(request: p5.f_2) = Unit

        override fun c(request: p5.f_2) = Unit

        override fun d(request: p5.f_2, result: p5.e_2) = Unit
    }
}
