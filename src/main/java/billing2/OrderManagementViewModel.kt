/*
 * Keeps a paged purchase list in a StateFlow and changes it in response to intents sent to
 * dispatch. Each handler first checks the current state and synchronously sets a phase or busy
 * flag. It then launches a coroutine that fetches pages of 20 through the repository. The
 * coroutine writes either the page or a display error back with atomic updates. In-flight
 * cancellation requests are tracked per id in a set. onCleared cancels the shared scope, which
 * stops in-flight fetches.
 */
package billing2

import app.billing2.Purchase
import app.billing2.SubscriptionStatus
import app.share.result.AppError
import app.share.result.Result2
import app.coroutines.CoroutineDispatchers
import app.coroutines.DefaultDispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import app.logging.BillingLoggers
import app.logging.Logger

/**
 * The dispatchers argument is used only to pick the scope's dispatcher; fetches run on its default
 * dispatcher.
 */
class OrderManagementViewModel(private val dataSource: BillingRepository,
    dispatchers: CoroutineDispatchers = DefaultDispatchers,
    private val logger: Logger = BillingLoggers.logger(),
) {

    /**
     * SupervisorJob keeps a failing fetch coroutine from cancelling sibling fetches or the scope
     * itself.
     */
    private val scope = CoroutineScope(dispatchers.default + SupervisorJob())
    private val mutableState = MutableStateFlow(OrderManagementState())
    val state = mutableState.asStateFlow()

    /**
     * Returns at once; results arrive later through state. The Subscribe intent ends up calling
     * the repository's cancelSubscription for that id.
     */
    fun dispatch(intent: OrderManagementIntent) {
        logger.info(TAG, "dispatch intent=${intent::class.simpleName}")
        when (intent) {
            OrderManagementIntent.LoadFirstPage -> loadFirstPage()
            OrderManagementIntent.Refresh -> refresh()
            OrderManagementIntent.LoadMore -> loadMore()
            OrderManagementIntent.Retry -> retry()
            is OrderManagementIntent.Subscribe -> subscribe(intent.subscriptionBizId)
        }
    }

    /**
     * Runs in the caller's coroutine rather than the scope, never touches state, and inspects only
     * the first page of 20 items.
     */
    suspend fun cancelCurrentSubscription(): Result2<Boolean> {
        logger.info(TAG, "cancelCurrentSubscription lookup")
        return when (val result = dataSource.fetchPage(cursor = null, limit = 20)) {
            is Result2.Failure -> result
            is Result2.Success -> {
                val candidates = result.value.items
                    .filterIsInstance<Purchase.Subscription>()
                    .filter { it.status == SubscriptionStatus.RUNNING && it.cancellable }
                // Acts only when exactly one running cancellable subscription is found; with 0 or
                // 2 matches it returns Success(false) without calling cancelSubscription.
                if (candidates.size != 1) {
                    logger.warn(TAG, "cancelCurrentSubscription rejected candidateCount=${candidates.size}")
                    Result2.Success(false)
                } else {
                    dataSource.cancelSubscription(candidates.single().subscriptionBizId)
                }
            }
        }
    }

    fun onCleared() {
        logger.info(TAG, "onCleared")
        scope.cancel()
    }

    private fun loadFirstPage() {
        // Only an IDLE state may start the first load, so repeated LoadFirstPage intents are
        // ignored; Refresh and Retry reset to IDLE before calling here.
        if (mutableState.value.phase != LoadState.IDLE) return
        // Set before launching so a second dispatch sees LOADING synchronously and is rejected.
        mutableState.update { it.copy(phase = LoadState.LOADING, error = null) }
        scope.launch {
            when (val result = dataSource.fetchPage(cursor = null, limit = 20)) {
                is Result2.Success -> {
                    val page = result.value
                    mutableState.update {
                        it.copy(
                            items = page.items,
                            phase = if (page.items.isEmpty()) LoadState.EMPTY else LoadState.CONTENT,
                            nextCursor = page.nextCursor,
                            hasMore = page.hasMore,
                            error = null,
                        )
                    }
                }
                is Result2.Failure -> {
                    // Items stay as they were; only FAILED lets Retry proceed.
                    mutableState.update { it.copy(phase = LoadState.FAILED, error = result.error.toDisplayError()) }
                }
            }
        }
    }

    private fun loadMore() {
        val current = mutableState.value
        // Paging requires shown content, no paging request in flight and a server-reported further
        // page.
        if (current.phase != LoadState.CONTENT || current.isLoadingMore || !current.hasMore) return
        val cursor = current.nextCursor
        // A null or blank cursor ends paging silently even when hasMore is true.
        if (cursor.isNullOrBlank()) return
        mutableState.update { it.copy(isLoadingMore = true, error = null) }
        scope.launch {
            when (val result = dataSource.fetchPage(cursor = cursor, limit = 20)) {
                is Result2.Success -> {
                    val page = result.value
                    mutableState.update {
                        it.copy(
                            items = mergeOrderLists(it.items, page.items),
                            nextCursor = page.nextCursor,
                            hasMore = page.hasMore,
                            isLoadingMore = false,
                            error = null,
                        )
                    }
                }
                is Result2.Failure -> {
                    // Phase stays CONTENT and loaded items are kept, so LoadMore can simply be
                    // dispatched again.
                    mutableState.update { it.copy(isLoadingMore = false, error = result.error.toDisplayError()) }
                }
            }
        }
    }

    // Appends only incoming items whose ids are not already present.
    private fun mergeOrderLists(current: List<Purchase>, incoming: List<Purchase>): List<Purchase> {
        val existing = current.mapTo(mutableSetOf()) { it.id }
        // Set.add returns false for ids already seen, so duplicates inside incoming are dropped
        // too, in order; current ids [a,b] with incoming [b,c,c] gives [a,b,c].
        return current + incoming.filter { existing.add(it.id) }
    }

    private fun refresh() {
        val current = mutableState.value
        // Ignored while a refresh or the first load is running.
        if (current.isRefreshing || current.phase == LoadState.LOADING) return
        // With no items (IDLE, EMPTY or FAILED) refresh falls back to the first-load path,
        // resetting to IDLE because loadFirstPage demands it.
        if (current.items.isEmpty()) {
            mutableState.update { it.copy(phase = LoadState.IDLE, error = null) }
            loadFirstPage()
            return
        }
        // Existing items stay visible; on success the list, cursor and hasMore are replaced
        // wholesale, discarding pages added by loadMore.
        mutableState.update { it.copy(isRefreshing = true, error = null) }
        scope.launch {
            when (val result = dataSource.fetchPage(cursor = null, limit = 20)) {
                is Result2.Success -> {
                    val page = result.value
                    mutableState.update {
                        it.copy(
                            items = page.items,
                            phase = if (page.items.isEmpty()) LoadState.EMPTY else LoadState.CONTENT,
                            nextCursor = page.nextCursor,
                            hasMore = page.hasMore,
                            isRefreshing = false,
                            error = null,
                        )
                    }
                }
                is Result2.Failure -> {
                    // A failed refresh keeps the old list and only reports the error.
                    mutableState.update { it.copy(isRefreshing = false, error = result.error.toDisplayError()) }
                }
            }
        }
    }

    private fun subscribe(subscriptionBizId: String) {
        // An id already in the set has a request in flight, so duplicates are dropped; different
        // ids may run concurrently.
        if (subscriptionBizId.isBlank() || subscriptionBizId in mutableState.value.cancellingSubscriptionBizIds) return
        mutableState.update {
            it.copy(
                cancellingSubscriptionBizIds = it.cancellingSubscriptionBizIds + subscriptionBizId,
                error = null,
            )
        }
        scope.launch {
            when (val result = dataSource.cancelSubscription(subscriptionBizId)) {
                is Result2.Success -> {
                    val unsubscribedBySystem = result.value
                    // A false result counts as a rejection: the id is released and an error is
                    // shown.
                    if (!unsubscribedBySystem) {
                        mutableState.update {
                            it.copy(
                                cancellingSubscriptionBizIds = it.cancellingSubscriptionBizIds - subscriptionBizId,
                                error = AppError.UnknownError("Subscription cancellation was not accepted").toDisplayError(),
                            )
                        }
                    } else {
                        // The id stays in the set until the reloaded list is applied.
                        releaseSubscriptionInternal(subscriptionBizId)
                    }
                }
                is Result2.Failure -> {
                    mutableState.update {
                        it.copy(
                            cancellingSubscriptionBizIds = it.cancellingSubscriptionBizIds - subscriptionBizId,
                            error = result.error.toDisplayError(),
                        )
                    }
                }
            }
        }
    }

    /**
     * Reloads the first page like refresh, without touching isRefreshing, and removes the id in
     * both branches so it cannot stay stuck in the set.
     */
    private suspend fun releaseSubscriptionInternal(subscriptionBizId: String) {
        when (val result = dataSource.fetchPage(cursor = null, limit = 20)) {
            is Result2.Success -> {
                val page = result.value
                mutableState.update {
                    it.copy(
                        items = page.items,
                        phase = if (page.items.isEmpty()) LoadState.EMPTY else LoadState.CONTENT,
                        nextCursor = page.nextCursor,
                        hasMore = page.hasMore,
                        cancellingSubscriptionBizIds =
                        it.cancellingSubscriptionBizIds - subscriptionBizId,
                        error = null,
                    )
                }
            }
            is Result2.Failure -> {
                // A failed reload keeps the old items, which may still show the subscription.
                mutableState.update {
                    it.copy(
                        cancellingSubscriptionBizIds =
                        it.cancellingSubscriptionBizIds - subscriptionBizId,
                        error = result.error.toDisplayError(),
                    )
                }
            }
        }
    }

    private fun retry() {
        // Only a failed first load can be retried; resetting to IDLE lets loadFirstPage pass its
        // guard.
        if (mutableState.value.phase != LoadState.FAILED) return
        mutableState.update { it.copy(phase = LoadState.IDLE, error = null) }
        loadFirstPage()
    }

    companion object {
        /**
         * Tag attached to every log line from this class.
         */
        private const val TAG = "OrderManagement"
    }
}
