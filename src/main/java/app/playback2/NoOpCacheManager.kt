package app.playback2

import app.share.result.Result2

internal class NoOpCacheManager : CacheManager {
    /**
     * Always succeeds at once and reports zero duration, so callers go on as if ready.
     */
    override suspend fun awaitSomething(): Result2<Unit> {
        return Result2.Success(Unit)
    }

    override suspend fun getDuration(): Long {
        return 0
    }
}
