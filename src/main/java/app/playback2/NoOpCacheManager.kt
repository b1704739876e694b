package app.playback2

import app.share.result.Result2

internal class NoOpCacheManager : CacheManager {
    /**
     * Always succeeds at once and reports a zero size, so callers go on as if the cache were empty.
     */
    override suspend fun clearStreamCache(): Result2<Unit> {
        return Result2.Success(Unit)
    }

    override suspend fun cacheSize(): Long {
        return 0
    }
}
