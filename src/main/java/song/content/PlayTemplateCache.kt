package song.content

import app.coroutines.CoroutineDispatchers
import app.coroutines.DefaultDispatchers
import app.logging.BillingLoggers
import app.logging.Logger
import app.share.result.Result2
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Caches template details by trimmed id, shares one fetch among concurrent callers and remembers
 * ids whose last fetch failed or returned null; all maps are guarded by the mutex except
 * detailsSnapshot.
 */
class PlayTemplateCache(
    private val repository: EditTypeMapper,
    dispatchers: CoroutineDispatchers,
    private val logger: Logger,
) {
    constructor(repository: EditTypeMapper) :
        this(repository, DefaultDispatchers, BillingLoggers.logger())

    /**
     * SupervisorJob keeps one failed fetch from cancelling the scope's other fetches.
     */
    private val scope =
        CoroutineScope(dispatchers.default + SupervisorJob())
    private val mutex = Mutex()
    private val details = linkedMapOf<String, PlayTemplateDetail>()

    // Ids whose last fetch produced no detail.
    private val pendingIds = linkedSetOf<String>()
    /**
     * Holds at most one running fetch per id; each fetch removes its own entry when it finishes.
     */
    private val requests = linkedMapOf<String, Deferred<PlayTemplateDetail?>>()

    // Read without locking by getCachedDetail.
    @Volatile
    private var detailsSnapshot: Map<String, PlayTemplateDetail> = emptyMap()

    /**
     * Reads the volatile copy, so it never suspends or locks; blank ids give null.
     */
    fun getCachedDetail(templateBizId: String): PlayTemplateDetail? {
        val id = templateBizId.trim()
        if (id.isEmpty()) return null
        return detailsSnapshot[id]
    }

    /**
     * The message is logged before the blank check, so blank ids are logged too; because it calls
     * get, an id already marked pending is not fetched again.
     */
    fun prefetch(templateBizId: String) {
        log("warmup: play template detail requested")
        val id = templateBizId.trim()
        if (id.isEmpty()) return
        scope.launch { get(id) }
    }

    suspend fun get(templateBizId: String): PlayTemplateDetail? =
        lookup(templateBizId = templateBizId, allowPending = false)

    suspend fun getCached(templateBizId: String): PlayTemplateDetail? =
        lookup(templateBizId = templateBizId, allowPending = true)

    /**
     * Checks the snapshot, then any running fetch, then decides under one lock whether to reuse or
     * start a fetch; only allowPending lets a pending id be fetched again.
     */
    private suspend fun lookup(templateBizId: String, allowPending: Boolean): PlayTemplateDetail? {
        val id = templateBizId.trim()
        if (id.isEmpty()) return null

        getCachedDetail(id)?.let { return it }

        val inFlight = mutex.withLock { requests[id] }
        if (inFlight != null) {
            val resolved = inFlight.await()
            // With allowPending a missing result is fetched again below.
            if (resolved != null || !allowPending) return resolved
        } else {
            val pending = mutex.withLock { pendingIds.contains(id) }
            if (pending && !allowPending) return null
        }

        // State may change between the earlier locks and this one, so everything is checked again
        // here; if two callers both found no request above, the first to lock starts it and the
        // second finds it in requests and awaits it.
        val action = mutex.withLock {
            details[id]?.let { detail -> return@withLock LookupAction.Detail(detail) }
            requests[id]?.let { existing -> return@withLock LookupAction.Await(existing) }
            if (pendingIds.contains(id) && !allowPending) {
                return@withLock LookupAction.Miss
            }
            val request = startRequest(id)
            LookupAction.Await(request)
        }

        // Awaiting happens after the lock is released, so a fetch's own locking in putDetail,
        // markPending and cleanup is not blocked by waiters.
        return when (action) {
            is LookupAction.Detail -> action.detail
            is LookupAction.Await -> action.request.await()
            LookupAction.Miss -> null
        }
    }

    private fun log(message: String) {
        // Logger exceptions are swallowed so logging cannot break a lookup or prefetch.
        runCatching { logger.debug("PlayTemplateCache", message) }
    }

    // Must be called while holding the mutex.
    private fun startRequest(templateBizId: String): Deferred<PlayTemplateDetail?> {
        // LAZY start keeps the body from running before request is assigned and stored in
        // requests, since the cleanup compares against it.
        lateinit var request: Deferred<PlayTemplateDetail?>
        request = scope
            .async(start = CoroutineStart.LAZY) {
                try {
                    when (val result = repository.fetchDetail(templateBizId)) {
                        is Result2.Success<PlayTemplateDetail?> -> {
                            val detail = result.value
                            if (detail != null) {
                                putDetail(templateBizId, detail)
                                detail
                            } else {
                                markPending(templateBizId)
                                null
                            }
                        }
                        is Result2.Failure -> {
                            markPending(templateBizId)
                            null
                        }
                    }
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (_: Throwable) {
                    markPending(templateBizId)
                    null
                } finally {
                    // NonCancellable lets the cleanup take the lock even after cancellation; the
                    // identity check leaves a newer fetch for the same id in place.
                    withContext(NonCancellable) {
                        mutex.withLock {
                            if (requests[templateBizId] === request) {
                                requests.remove(templateBizId)
                            }
                        }
                    }
                }
            }
        requests[templateBizId] = request
        request.start()
        return request
    }

    private suspend fun markPending(templateBizId: String) {
        mutex.withLock {
            // An id that already has a detail is never marked pending.
            if (!details.containsKey(templateBizId)) {
                pendingIds.add(templateBizId)
            }
        }
    }

    private suspend fun putDetail(templateBizId: String, detail: PlayTemplateDetail) {
        mutex.withLock {
            pendingIds.remove(templateBizId)
            details[templateBizId] = detail
            // A fresh copy replaces the snapshot so lock-free readers never see a map that is
            // being changed.
            detailsSnapshot = details.toMap()
        }
    }

    /**
     * Carries the decision out of the lock so the caller can await without holding it.
     */
    private sealed interface LookupAction {
        class Detail(val detail: PlayTemplateDetail) : LookupAction
        class Await(val request: Deferred<PlayTemplateDetail?>) : LookupAction
        data object Miss : LookupAction
    }
}
