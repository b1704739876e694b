package app.playback2

import app.share.result.Result2

/**
 * The media cache as the settings screen sees it: clear it and read its size.
 */
interface CacheManager {
    suspend fun clearStreamCache(): Result2<Unit>
    suspend fun cacheSize(): Long
}
