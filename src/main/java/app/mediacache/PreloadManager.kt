/*
 * Runs background Media3 CacheWriter downloads per cache key, with at most MAX_SLOTS running at
 * once and a capped map of progress fractions. enqueue skips keys that are already cached, keeps
 * or replaces a running slot, and inserts a slot whose coroutine starts lazily. It evicts slots
 * over the limit and starts the job only after leaving the lock. Each coroutine frees its own slot
 * when done, and takeJobs cancels and empties all slots. Every read or write of slots and
 * progressByKey happens under lock.
 */
package app.mediacache

import android.content.Context
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

class PreloadManager(context: Context) {
    companion object {
        private const val MAX_SLOTS = 3
    }

    private val appContext = context.applicationContext

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val lock = Any()

    private val slots = LinkedHashMap<String, CacheSlot>()

    /**
     * Keeps the highest fraction per key and is capped at 128 by removing the earliest inserted
     * key; updating a key does not move it in that order.
     */
    private val progressByKey = LinkedHashMap<String, Float>()

    /**
     * Cancels outside the lock and returns the coroutines so that joinJobs can wait for them.
     */
    private fun takeJobs(): List<Job> {
        val toCancel = synchronized(lock) { drainSlots() }
        toCancel.forEach { it.cancel() }
        return toCancel.mapNotNull { it.job }
    }

    private fun drainSlots(): List<CacheSlot> {
        val toCancel = slots.values.toList()
        slots.clear()
        return toCancel
    }

    private fun recordProgress(
        key: String,
        progress: Float? = null,
    ) {
        // Without an explicit value it asks MediaCacheProvider, and a null answer records nothing.
        val value = progress ?: MediaCacheProvider.getCachedFraction(appContext, key) ?: return
        synchronized(lock) {
            val prev = progressByKey[key] ?: 0f
            // Progress only rises and is clamped: with 0.6 stored, a report of 0.4 keeps 0.6 and a
            // report of 1.3 stores 1.0.
            progressByKey[key] = maxOf(prev, value.coerceIn(0f, 1f))
            while (progressByKey.size > 128) {
                val oldest = progressByKey.entries.first().key
                progressByKey.remove(oldest)
            }
        }
    }

    suspend fun joinJobs() = takeJobs().joinAll()

    fun getProgress(cacheKey: String): Float = synchronized(lock) { progressByKey[cacheKey] } ?: MediaCacheProvider.getCachedFraction(appContext, cacheKey) ?: 0.0f

    fun cacheForever(
        url: String,
        cacheKey: String,
    ) = enqueue(url, cacheKey, ttl = -1L, pinned = true)

    fun isPending(cacheKey: String): Boolean = synchronized(lock) { slots.containsKey(cacheKey) }

    fun cacheWithTtl(
        url: String,
        cacheKey: String,
        ttl: Long,
    ) = enqueue(url, cacheKey, ttl = ttl, pinned = false)

    private fun enqueue(url: String, cacheKey: String, ttl: Long, pinned: Boolean) {
        // Zero is ignored; a positive ttl is used as a byte count from position 0, and a negative
        // one means the whole resource.
        if (ttl == 0L) return
        var evicted: CacheSlot? = null
        lateinit var jobToStart: Job
        val displaced =
            synchronized(lock) {
                val cache = MediaCacheProvider.getCache(appContext)
                if (ttl > 0 && cache.isCached(cacheKey, 0L, ttl)) {
                    recordProgress(cacheKey)
                    return
                }
                if (ttl < 0 && MediaCacheProvider.isFullyCached(appContext, cacheKey)) {
                    recordProgress(cacheKey, 1f)
                    return
                }
                val existing = slots[cacheKey]
                if (existing != null) {
                    // With an existing ttl of 1000, a request for 500 keeps it, while a request
                    // for 2000 or -1 replaces it, and the old slot is cancelled after the lock.
                    if (existing.isExpiredAt(ttl)) {
                        if (pinned) existing.pin()
                        return
                    }
                    slots.remove(cacheKey)
                }
                // -1 is Media3's unset length, so the writer reads to the end of the resource.
                val maxCacheBytes = if (ttl > 0) ttl else -1L
                val mediaItem =
                    DataSpec
                        .Builder()
                        .setUri(url)
                        .setKey(cacheKey)
                        .setLength(maxCacheBytes)
                        .build()
                // The progress listener ignores its byte counts and re-reads the fraction through
                // recordProgress.
                val writer =
                    CacheWriter(
                        MediaCacheProvider
                            .createCacheFactory(appContext)
                            .createDataSourceForDownloading(),
                        mediaItem,
                        null,
                    ) { _, _, _ -> recordProgress(cacheKey) }
                val newSlot = CacheSlot(writer, ttl, pinned)
                // LAZY lets the slot hold its job before the block can run; enqueue starts it
                // after cancelling the displaced and evicted slots.
                jobToStart =
                    scope.launch(
                        start = CoroutineStart.LAZY,
                        block = {
                            // Runs the writer, then frees the slot unless it was replaced meanwhile.
                            try {
                                writer.cache()
                                recordProgress(cacheKey, if (ttl < 0) 1f else null)
                            } finally {
                                synchronized(lock) {
                                    // The identity check keeps a newer slot stored under the same
                                    // key.
                                    if (slots[cacheKey] === newSlot) slots.remove(cacheKey)
                                }
                            }
                        },
                    )
                newSlot.job = jobToStart
                slots[cacheKey] = newSlot
                // Evict unpinned non-permanent slots first, then unpinned ones, then the oldest.
                while (slots.size > MAX_SLOTS) {
                    // With pinned A, unpinned permanent B, unpinned bounded C and a new unpinned
                    // bounded D, C is removed; if D were the only unpinned bounded slot, D itself
                    // would be evicted and its lazy job, cancelled before start, would never run.
                    val target =
                        slots.entries.firstOrNull { !it.value.isPinned() && !it.value.isPermanent() }
                            ?: slots.entries.firstOrNull { !it.value.isPinned() }
                            ?: slots.entries.first()
                    slots.remove(target.key)
                    evicted = target.value
                }
                existing
            }
        displaced?.cancel()
        evicted?.cancel()
        jobToStart.start()
    }

    /**
     * pinned only ever changes from false to true, through pin().
     */
    private class CacheSlot(
        private val writer: CacheWriter,
        private val ttl: Long,
        private var pinned: Boolean,
    ) {
        var job: Job? = null

        fun cancel() {
            writer.cancel()
            job?.cancel()
        }

        // True if this slot is permanent or already covers the requested length.
        fun isExpiredAt(t: Long): Boolean = (ttl < 0) || (t > 0 && ttl >= t)

        fun isPinned() = pinned

        fun isPermanent() = ttl < 0

        fun pin() {
            pinned = true
        }
    }
}
