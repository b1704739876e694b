/*
 * Lazily builds one disk-backed media cache for the whole process and hands out CacheDataSource
 * factories that read through it. The regular factory fills the cache from the standard HTTP
 * client. The growing factory only reads cached bytes and sends misses to a router that picks the
 * live or the standard client. The two helpers read the stored content length from cache metadata
 * to report partial or complete caching for a key, opening the cache first if needed.
 */
package app.mediacache

import android.content.Context
import androidx.media3.common.C
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import java.io.File

/**
 * Owns the single [SimpleCache] instance and exposes media-cache factories and disk-state helpers.
 */
object MediaCacheProvider {

    @Volatile private var cache: SimpleCache? = null

    /**
     * Double-checked locking: the volatile read skips the lock once the cache is set. The second
     * check inside the lock stops a second SimpleCache from opening over the same folder, since
     * only one SimpleCache may use a folder at a time.
     */
    fun getCache(context: Context): SimpleCache =
        cache ?: synchronized(this) {
            cache ?: run {
                // Capacity is 512 shl 20 bytes, that is 512 MiB, and the least recently used spans
                // are evicted first.
                SimpleCache(
                    File(context.applicationContext.cacheDir, "hh-media"),
                    LeastRecentlyUsedCacheEvictor(512L shl 20),
                    StandaloneDatabaseProvider(context.applicationContext),
                ).also { cache = it }
            }
        }

    /** Cache-backed factory for non-growing media; fetched data is written to the cache. */
    fun createCacheFactory(context: Context): CacheDataSource.Factory {
        val cache = getCache(context)
        // Cache writes go in 512 KiB fragments (1 shl 19). After a cache error, reads bypass the
        // cache and go to the network.
        return CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(OkHttpDataSource.Factory(HttpClientHolder.standardClient()))
            .setCacheWriteDataSinkFactory(CacheDataSink.Factory().setCache(cache).setFragmentSize(1L shl 19))
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    /**
     * Growing-media cache factory.
     *
     * Routes `:live` keys to the growing-stream client, everything else to the standard
     * client; nothing is written to the cache.
     */
    fun createGrowingCacheFactory(context: Context): CacheDataSource.Factory =
        CacheDataSource.Factory()
            .setCache(getCache(context))
            .setUpstreamDataSourceFactory(
                CacheRoutingDataSource.Factory(
                    standard = OkHttpDataSource.Factory(HttpClientHolder.standardClient()),
                    growingStream = OkHttpDataSource.Factory(HttpClientHolder.growingStreamClient()),
                ),
            )
            .setCacheWriteDataSinkFactory(null)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

    /**
     * Fraction of known-size cached media in `[0, 1]`, or `null` when unknown.
     */
    fun getCachedFraction(context: Context, cacheKey: String): Float? {
        val cache = getCache(context)
        val length = ContentMetadata.getContentLength(cache.getContentMetadata(cacheKey))
        // An unknown (LENGTH_UNSET) or nonpositive length gives null, which also guards the
        // division below.
        if (length == C.LENGTH_UNSET.toLong() || length <= 0L) return null
        val cachedBytes = cache.getCachedBytes(cacheKey, 0L, length).coerceAtLeast(0L)
        // For example, 3 MiB cached of 12 MiB gives 0.25; the clamp keeps the float result within
        // [0, 1].
        return (cachedBytes.toDouble() / length.toDouble()).toFloat().coerceIn(0f, 1f)
    }

    fun isFullyCached(context: Context, cacheKey: String): Boolean {
        val cache = getCache(context)
        val length = ContentMetadata.getContentLength(cache.getContentMetadata(cacheKey))
        // Unlike the fraction helper, an unknown or zero length yields false rather than null.
        return length != C.LENGTH_UNSET.toLong() && length > 0L && cache.isCached(cacheKey, 0L, length)
    }
}
