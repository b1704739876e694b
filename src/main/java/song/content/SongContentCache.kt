/*
 * Serves song content snapshots from a small recently-used map and fetches missing songs from the
 * repository, so that callers asking for the same song share one in-flight request. Both
 * loadSongContent and prefetch check entries first, then pending, and only then start a batch
 * through requestContents. One mutex guards entries, pending and the revision map. A finished
 * fetch caches a song only if onSongsPublished has not bumped that song's revision in the
 * meantime. Every change republishes the entries and the loading ids to stateFlow.
 */
package song.content

import app.coroutines.CoroutineDispatchers
import app.coroutines.DefaultDispatchers
import app.logging.BillingLoggers
import app.logging.Logger
import app.share.result.AppError
import app.share.result.Result2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Song-content controller keeping a small recently-used cache and the in-flight requests.
 *
 * Keyed cache and UI state are mutated under one lock.
 */
class SongContentCache internal constructor(
    private val repository: SongContentRepository,
    dispatchers: CoroutineDispatchers,
    private val logger: Logger,
    private val playTemplateDetailCache: PlayTemplateCache?,
) {
    /**
     * Supplies the default dispatchers and the billing logger for callers outside the module.
     */
    constructor(
        repository: SongContentRepository,
        playTemplateDetailCache: PlayTemplateCache,
    ) : this(
        repository = repository,
        dispatchers = DefaultDispatchers,
        logger = BillingLoggers.logger(),
        playTemplateDetailCache = playTemplateDetailCache,
    )
    /**
     * Because of the SupervisorJob, one failed fetch does not cancel the scope or the other
     * fetches.
     */
    private val scope = CoroutineScope(dispatchers.default + SupervisorJob())
    private val mutex = Mutex()

    /**
     * Insertion order stands for recency: a key that is removed and re-inserted moves to the end,
     * so the first key is the least recently used.
     */
    private val entries = LinkedHashMap<String, SongContentSnapshot>()
    /**
     * Every id in one batch maps to the same Deferred.
     */
    private val pending = LinkedHashMap<String, Deferred<Result2<Map<String, SongContentSnapshot>>>>()

    // Revision per song id; a fetched entry is only cached if its revision is unchanged since the request.
    private val revisionsBySongId = mutableMapOf<String, Long>()
    @Volatile
    private var cleared = false

    private val _state = MutableStateFlow(SongContentState())
    val stateFlow = _state.asStateFlow()

    suspend fun loadSongContent(songId: String): Result2<SongContentSnapshot?> {
        log("load: song content requested")
        if (songId.isBlank()) return Result2.Success(null)
        if (cleared) return Result2.Failure(AppError.UnknownError("Song content controller is cleared"))
        // pending may only be changed under this lock, so requestContents is called inside it.
        val acquired = mutex.withLock {
            // Removing and re-inserting the entry marks it as most recently used.
            entries.remove(songId)?.let { cached ->
                entries[songId] = cached
                publishState()
                return@withLock Pair(cached, null)
            }
            val current = pending[songId] ?: requestContents(listOf(songId))
            Pair(null, current)
        }
        acquired.first?.let { return Result2.Success(it) }
        // The await happens outside the lock because the request takes the mutex itself when it
        // completes. A success whose map lacks songId gives Success(null).
        return when (val result = requireNotNull(acquired.second).await()) {
            is Result2.Success -> Result2.Success(result.value[songId])
            is Result2.Failure -> result
        }
    }

    fun prefetch(songIds: List<String>) {
        log("prefetch: song content window requested")
        if (cleared) return
        // Removing duplicates keeps an id from being fetched twice in one batch.
        val ids = songIds.filter { it.isNotBlank() }.distinct()
        if (ids.isEmpty()) return
        scope.launch {
            val requestsToAwait = mutex.withLock {
                val missing = mutableListOf<String>()
                // A set, because several ids can share one Deferred.
                val awaitRequests = linkedSetOf<Deferred<Result2<Map<String, SongContentSnapshot>>>>()
                ids.forEach { songId ->
                    val cached = entries.remove(songId)
                    if (cached != null) {
                        entries[songId] = cached
                        return@forEach
                    }
                    pending[songId]?.let { request ->
                        awaitRequests += request
                        return@forEach
                    }
                    missing += songId
                }
                // All uncached, unrequested ids go out in a single fetch.
                if (missing.isNotEmpty()) awaitRequests += requestContents(missing)
                publishState()
                awaitRequests.toList()
            }
            // The results are ignored; waiting only keeps this coroutine alive until its fetches
            // end.
            requestsToAwait.forEach { it.await() }
        }
    }

    private fun requestContents(songIds: List<String>): Deferred<Result2<Map<String, SongContentSnapshot>>> {
        // The revisions are taken when the request is made, with 0 for unknown ids. Example: a
        // song at revision 0 is bumped to 1 during the fetch, so 1 ≠ 0 and the result is not
        // cached.
        val revisions = songIds.associateWith { songId -> revisionsBySongId[songId] ?: 0L }
        // lateinit lets the body compare pending slots by identity against its own Deferred.
        lateinit var request: Deferred<Result2<Map<String, SongContentSnapshot>>>
        request = scope.async(start = CoroutineStart.LAZY) {
            try {
                repository.fetchContents(songIds).also { result ->
                    if (result is Result2.Success) {
                        mutex.withLock {
                            result.value.values.forEach { content ->
                                if ((revisionsBySongId[content.songId] ?: 0L) == revisions[content.songId]) {
                                    cacheEntry(content)
                                }
                            }
                            publishState()
                        }
                    }
                }
            } finally {
                // NonCancellable makes sure the pending slots are released even when the request
                // is cancelled.
                withContext(NonCancellable) {
                    mutex.withLock {
                        // The identity check keeps a newer request for the same id in place.
                        songIds.forEach { songId -> if (pending[songId] === request) pending.remove(songId) }
                        publishState()
                    }
                    Unit
                }
            }
        }
        songIds.forEach { songId -> pending[songId] = request }
        publishState()
        request.start()
        return request
    }

    /**
     * Published songs' content has changed on the server: their cached entries are dropped and
     * their revisions bumped, so a fetch already in flight for them is not cached either.
     */
    suspend fun onSongsPublished(songIds: List<String>) {
        val ids = songIds.filter { it.isNotBlank() }.distinct()
        if (ids.isEmpty()) return
        mutex.withLock {
            ids.forEach { songId ->
                revisionsBySongId[songId] = (revisionsBySongId[songId] ?: 0L) + 1L
                entries.remove(songId)
                // Without its pending slot, the next load of this song starts a fresh fetch.
                pending.remove(songId)
            }
            publishState()
        }
    }

    private fun cacheEntry(entry: SongContentSnapshot) {
            entries.remove(entry.songId)
            entries[entry.songId] = entry
            // The map holds at most 8 entries, evicting the oldest; a ninth entry drops the first
            // key.
            while (entries.size > 8) {
                entries.remove(entries.keys.first())
            }
            // A blank trigger prefetches nothing.
            entry.trigger?.trim()?.ifEmpty { null }?.let { templateId ->
                playTemplateDetailCache?.prefetch(templateId)
            }
    }

    private fun log(message: String) {
        // A logging failure cannot break loading.
        runCatching { logger.info("SongContent", message) }
    }

    private fun publishState() {
        // Copies are published, so later changes under the lock do not show through to observers.
        _state.value = SongContentState(snapshots = entries.toMap(), loadingSongIds = pending.keys.toSet())
    }
}
