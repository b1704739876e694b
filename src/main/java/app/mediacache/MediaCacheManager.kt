package app.mediacache

import android.content.Context
import app.log.Logger
import app.playback2.CacheManager
import app.share.result.AppError
import app.share.result.Result2
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [CacheManager] adapter over the shared media cache. Clears entries other than the one
 * named by [activeKeyProvider] and reports failures as [Result2.Failure] instead of
 * throwing. Suspend work runs on [io].
 *
 * [activeKeyProvider] must yield the full cache key, since keys are compared for equality.
 */
class MediaCacheManager(
    context: Context,
    private val activeKeyProvider: () -> String?,
    private val cancelPendingFills: suspend () -> Unit = {},
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : CacheManager {

    private val appContext: Context = context.applicationContext

    /**
     * Clears all cache entries whose keys differ from [activeKeyProvider].
     * Pending fills are cancelled first.
     */
    override suspend fun clearStreamCache(): Result2<Unit> = withContext(io) {
        try {
            // Fills are cancelled before any removal, so none is still running while its entries
            // are removed.
            cancelPendingFills()

            val sc = MediaCacheProvider.getCache(appContext)
            // A null key equals no cache key, so every entry is then removed.
            val activeKey = activeKeyProvider()
            // Keys are snapshotted first, so removals below never touch the collection being
            // iterated.
            val keys = sc.keys.toList()

            keys.forEach { if (it != activeKey) sc.removeResource(it) }
            Logger.d(TAG, "cleared stream cache (${keys.size} keys, kept active=$activeKey)")
            Result2.Success(Unit)
        } catch (e: Throwable) {
            Result2.Failure(AppError.from(e))
        }
    }

    override suspend fun cacheSize(): Long = withContext(io) {
        // A failure to open or read the cache reports 0 bytes.
        runCatching { MediaCacheProvider.getCache(appContext).cacheSpace }.getOrDefault(0L)
    }

    companion object {
        private const val TAG = "HHMediaCache"
    }
}
