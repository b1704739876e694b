package app.image

import coil3.memory.MemoryCache

/**
 * Holds the memory cache key of the last successful cover load, so the next request for the same
 * cover can show that bitmap as its placeholder. A plain holder: changing it does not recompose.
 */
class CoverDiskCacheKeyHolder {
    private var key: MemoryCache.Key? = null

    fun value(): MemoryCache.Key? = key

    fun set(value: MemoryCache.Key?) {
        key = value
    }
}
