/*
 * Fetches thumbnail bytes for a share under a positive byte budget. A non-blank cover URL is tried
 * first as a 512x512 resized variant and then as given. The first image that loads is compressed.
 * If there is no URL, every load fails, or the compressed result does not fit, the image source's
 * getRequest result is compressed instead. Null means neither fit.
 */
package app.share

import android.app.Application
import app.image.ArtworkLoader

/**
 * Loads a share thumbnail: first tries the remote cover image, falls back to the app icon,
 * and keeps only results that fit the byte budget.
 */
internal class ThumbnailLoader internal constructor(
    private val budgetBytes: Int,
    private val imageSource: ShareRequestHandler,
    private val compressor: ImageEncoder,
) : TokenFetcher {
    init {
        // A zero or negative budget could never be met, because accepted results must be strictly
        // smaller.
        require(budgetBytes > 0) { "maximumBytes must be positive" }
    }

    constructor(application: Application, budgetBytes: Int) : this(
        budgetBytes = budgetBytes,
        imageSource = AndroidBitmapLoader(application),
        compressor = JpegThumbnailCompressor(),
    )

    override suspend fun fetchToken(coverUrl: String?): ByteArray? {
        ShareLogger.logEvent("load: begin, hasRemote=${!coverUrl.isNullOrBlank()}, budget=$budgetBytes")
        // distinct drops the second attempt when resizeUrl returns the same string. Compression
        // runs only after the first successful load, so a resized image that loads but fails to
        // fit never leads to a retry with the original URL.
        val image = coverUrl?.trim()?.takeIf(String::isNotEmpty)?.let { remote ->
            listOf(ArtworkLoader.resizeUrl(remote, 512, 512), remote).distinct().firstNotNullOfOrNull { source ->
                runCatching { imageSource.submit(RemoteImageRequest(source, allowHardware = false)) }
                    .onFailure { ShareLogger.logError("loadRemote: failed, error=${it::class.java.simpleName}") }
                    .getOrNull()
            }
        }?.let(::compressToBudget)

        return image ?: runCatching { imageSource.getRequest() }
            .onFailure { ShareLogger.logWarning("loadAppIcon: failed, error=${it::class.java.simpleName}") }
            .getOrNull()
            ?.let(::compressToBudget)
            ?: run {
                ShareLogger.logError("load: no image fits budget; sharing without thumbnail")
                null
            }
    }

    /**
     * Re-checks the encoder's output, so an empty or oversized array becomes null just like a
     * thrown error.
     */
    private fun compressToBudget(candidate: Renderer): ByteArray? = runCatching { compressor.encode(candidate, budgetBytes) }
        .onFailure { ShareLogger.logError("compress: failed, error=${it::class.java.simpleName}") }
        .getOrNull()?.takeIf { it.isNotEmpty() && it.size < budgetBytes }
}
