/*
 * Drives a credits detail screen made of an overview summary plus one paged record list per
 * CreditType tab, all held in one immutable CreditsDetailState inside a MutableStateFlow. Events
 * reach dispatch, which starts coroutines on a private scope; these call CreditRepository and fold
 * each result back into state with update. Every repository failure is also emitted on the effects
 * flow. Per-tab phase, refreshing, load-more and dirty flags keep duplicate requests for one tab
 * from overlapping. onCleared cancels all pending work.
 */
package billing2

import app.billing2.CreditType
import app.billing2.CreditsRecord
import app.billing2.buildRecordKey
import app.logging.BillingLoggers
import app.logging.Logger
import app.share.result.DisplayError
import app.share.result.Result2
import billing.CreditRepository
import app.coroutines.CoroutineDispatchers
import app.coroutines.DefaultDispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CreditsDetailViewModel(
    private val dataSource: CreditRepository,
    dispatchers: CoroutineDispatchers = DefaultDispatchers,
    private val logger: Logger = BillingLoggers.defaultLogger(),
) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope and its sibling
     * loads.
     */
    private val scope = CoroutineScope(dispatchers.default + SupervisorJob())

    private val mutableState = MutableStateFlow(CreditsDetailState())

    /** 页面状态流。 */
    val state = mutableState.asStateFlow()
    /**
     * With no replay, errors emitted while nobody collects are dropped; the 8-slot buffer lets
     * emit return without waiting on slow collectors.
     */
    private val mutableEffects = MutableSharedFlow<DisplayError>(extraBufferCapacity = 8)
    /** 页面副作用事件流。 */
    val effects = mutableEffects.asSharedFlow()

    /** 处理页面事件。 */
    fun dispatch(intent: CreditsEvent) {
        logger.log("CreditsDetail", "dispatch intent=${intent::class.simpleName}")
        when (intent) {
            CreditsEvent.Load -> ensureLoaded()
            is CreditsEvent.SelectDirection -> selectTab(intent.direction)
            CreditsEvent.LoadMore -> loadMore()
            CreditsEvent.RefreshSelected -> reload()
            CreditsEvent.RetrySelected -> retryFailedTab()
            // IncomeChanged leaves the EXPENSE tab untouched, while ReconcileOnOpen marks all
            // three tabs.
            CreditsEvent.ReconcileOnOpen -> refreshTabs(setOf(CreditType.ALL, CreditType.EXPENSE, CreditType.INCOME))
            CreditsEvent.IncomeChanged -> refreshTabs(setOf(CreditType.ALL, CreditType.INCOME))
        }
    }

    /** 释放内部协程作用域。 */
    fun onCleared() {
        logger.log("CreditsDetail", "onCleared")
        scope.cancel()
    }

    private fun ensureLoaded() {
        // The overview is fetched only when it is absent and no fetch is in flight.
        if (mutableState.value.overview == null && !mutableState.value.isOverviewLoading) {
            loadInitialPage()
        }
        val direction = mutableState.value.selectedDirection
        // IDLE means the tab was never requested, so tabs that already have content are not
        // refetched.
        if (mutableState.value.stateFor(direction).phase == LoadState.IDLE) {
            loadTab(direction, append = false)
        }
    }

    private fun retryFailedTab() {
        val direction = mutableState.value.selectedDirection
        if (mutableState.value.stateFor(direction).phase == LoadState.FAILED) loadTab(direction, append = false)
    }

    private fun selectTab(direction: CreditType) {
        // The selection is stored before the tab is read. A dirty tab reloads with append = true,
        // so its current list stays visible while page one is fetched again.
        mutableState.update { it.copy(selectedDirection = direction) }
        val tab = mutableState.value.stateFor(direction)
        when {
            tab.phase == LoadState.IDLE -> loadTab(direction, append = false)
            tab.isDirty -> loadTab(direction, append = true)
        }
    }

    private fun loadTab(direction: CreditType, append: Boolean) {
        val tab = mutableState.value.stateFor(direction)
        // Skips the call while a full load or refresh of this tab is running.
        if (tab.phase == LoadState.LOADING || tab.isRefreshing) return
        mutableState.update { state ->
            state.updateDirection(direction) {
                // With existing records, the phase is kept and only the refresh flag shows;
                // otherwise the tab switches to a full LOADING state.
                if (append && it.records.isNotEmpty()) it.copy(isRefreshing = true, error = null)
                else it.copy(phase = LoadState.LOADING, error = null)
            }
        }
        scope.launch {
            // Both modes fetch the first page only; append decides how it is merged.
            when (val result = dataSource.fetchRecords(direction = direction, offset = 0, limit = PAGE_SIZE)) {
                is Result2.Success -> {
                    // Items are filtered by direction, but offset below counts raw results, so it
                    // tracks the server position.
                    val items = mapItems(result.value, direction, offset = 0)
                    mutableState.update { state ->
                        val current = state.stateFor(direction)
                        // The fresh page goes first, then older records whose key it lacks. Old
                        // A,B,C plus new D,A,B gives D,A,B,C.
                        val finalItems = if (append) mergeLists(items, current.records) else items
                        // When merging, hasMore is kept from earlier paging because the deeper
                        // pages remain. Otherwise 20 results give true and 13 give false.
                        val hasMore = if (append && current.records.isNotEmpty()) current.hasMore else result.value.size >= PAGE_SIZE
                        state.updateDirection(direction) {
                            it.copy(
                                records = finalItems,
                                offset = if (append) maxOf(it.offset, result.value.size) else result.value.size,
                                hasMore = hasMore,
                                phase = if (finalItems.isEmpty()) LoadState.EMPTY else LoadState.CONTENT,
                                error = null,
                                isRefreshing = false,
                                isDirty = false,
                            )
                        }
                    }
                }
                is Result2.Failure -> {
                    // Emission comes before the state update.
                    mutableEffects.emit(result.error.displayError)
                    mutableState.update { state ->
                        state.updateDirection(direction) {
                            // A refresh failure with records on screen keeps the phase and list
                            // and only sets error.
                            if (append && it.records.isNotEmpty()) {
                                it.copy(
                                    isRefreshing = false,
                                    error = result.error.displayError,
                                )
                            } else {
                                it.copy(
                                    phase = LoadState.FAILED,
                                    error = result.error.displayError,
                                    isRefreshing = false,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    private fun loadMore() {
        val direction = mutableState.value.selectedDirection
        val tab = mutableState.value.stateFor(direction)
        // Paging runs only from CONTENT, once at a time, and only while hasMore.
        if (tab.phase != LoadState.CONTENT || tab.isLoadingMore || !tab.hasMore) return
        mutableState.update { state ->
            state.updateDirection(direction) { it.copy(isLoadingMore = true, error = null) }
        }
        scope.launch {
            // tab is the snapshot taken before launch; its offset serves as both the request
            // offset and the index base.
            when (val result = dataSource.fetchRecords(direction = direction, offset = tab.offset, limit = PAGE_SIZE)) {
                is Result2.Success -> {
                    // Positions continue from the offset, so with offset 20 the new items get
                    // indexes 20 to 39.
                    val items = mapItems(result.value, direction, offset = tab.offset)
                    mutableState.update { state ->
                        state.updateDirection(direction) {
                            it.copy(
                                records = it.records + items,
                                offset = it.offset + result.value.size,
                                hasMore = result.value.size >= PAGE_SIZE,
                                isLoadingMore = false,
                                error = null,
                            )
                        }
                    }
                }
                is Result2.Failure -> {
                    mutableEffects.emit(result.error.displayError)
                    mutableState.update { state ->
                        state.updateDirection(direction) {
                            // A failed page keeps the loaded records and phase.
                            it.copy(
                                isLoadingMore = false,
                                error = result.error.displayError,
                            )
                        }
                    }
                }
            }
        }
    }

    private fun refreshTabs(directions: Set<CreditType>) {
        loadInitialPage()
        // Only the selected tab reloads now; other dirty tabs reload through selectTab when
        // opened.
        directions.forEach { refreshTab(it) }
    }

    private fun refreshTab(direction: CreditType) {
        mutableState.update { state ->
            state.updateDirection(direction) { it.copy(isDirty = true) }
        }
        if (mutableState.value.selectedDirection == direction) loadTab(direction, append = true)
    }

    private fun loadInitialPage() {
        // Returns while an overview fetch is in flight.
        if (mutableState.value.isOverviewLoading) return
        mutableState.update { it.copy(isOverviewLoading = true, overviewError = null) }
        scope.launch {
            when (val result = dataSource.fetchOverview()) {
                is Result2.Success -> mutableState.update { it.copy(overview = result.value, isOverviewLoading = false, overviewError = null) }
                is Result2.Failure -> {
                    mutableEffects.emit(result.error.displayError)
                    // On failure the previous overview stays in place, and only the error is
                    // recorded.
                    mutableState.update { it.copy(isOverviewLoading = false, overviewError = result.error.displayError) }
                }
            }
        }
    }

    private fun reload() {
        loadInitialPage()
        // append = true keeps the current list during refresh. A tab with no records gets a full
        // LOADING state instead.
        loadTab(mutableState.value.selectedDirection, append = true)
    }

    private fun mapItems(
        records: List<CreditsRecord>,
        direction: CreditType,
        offset: Int,
    ): List<CreditsDetailRecord> = records.mapIndexedNotNull { index, record ->
        record.takeIf { matchesDirection(it, direction) }?.toCreditItem(index + offset)
    }

    /**
     * stableId is the record key plus ":position:" and the index, which mergeLists strips away. A
     * blank displayCount falls back to the record's raw count: 5 gives "+5", -3 gives "-3", 0
     * gives "0".
     */
    private fun CreditsRecord.toCreditItem(index: Int) = CreditsDetailRecord(
        id = id,
        stableId = "${buildRecordKey()}:position:$index",
        kind = categorize(this),
        count = signedAmount(this),
        displayCount = displayCount.ifBlank { if (count > 0) "+$count" else count.toString() },
        expiresAtMillis = expireTime,
        createdAtMillis = gmtCreate,
    )

    /**
     * Zero-amount records show only under ALL.
     */
    private fun matchesDirection(record: CreditsRecord, direction: CreditType): Boolean = when (direction) {
        CreditType.ALL -> true
        CreditType.EXPENSE -> signedAmount(record) < 0
        CreditType.INCOME -> signedAmount(record) > 0
    }

    private fun categorize(record: CreditsRecord): CreditRecordType {
        // eventType is trimmed and matched exactly, while the other rules do substring checks on
        // eventType joined with activityCode. The first match wins, so "DAILY_EXPIRE" is EXPIRED.
        val eventType = record.eventType.trim().uppercase()
        val activity = "${record.eventType} ${record.activityCode}".uppercase()
        return when {
            eventType == "MEMBER_UPGRADE_CLEAR" -> CreditRecordType.LEGACY_SUBSCRIPTION_SETTLEMENT
            eventType == "MANUAL_GRANT" -> CreditRecordType.OPERATION_ACTIVITY
            "EXPIRE" in activity -> CreditRecordType.EXPIRED
            "DAILY" in activity || "LOGIN" in activity -> CreditRecordType.DAILY_FREE
            "GENERAT" in activity || "MUSIC" in activity -> CreditRecordType.MUSIC_GENERATION
            else -> CreditRecordType.OTHER
        }
    }

    /** 保留左侧记录，并追加右侧中记录键未出现过的条目。 */
    private fun mergeLists(left: List<CreditsDetailRecord>, right: List<CreditsDetailRecord>): List<CreditsDetailRecord> {
        // Keys drop the position suffix, so the same record at a shifted position still counts as
        // a duplicate.
        val leftKeys = left.mapTo(linkedSetOf()) { it.stableId.substringBefore(":position:") }
        return left + right.filterNot { it.stableId.substringBefore(":position:") in leftKeys }
    }

    private fun signedAmount(record: CreditsRecord): Int = when {
        // A sign prefix in displayCount overrides the sign of count: "-5" with count 5 gives -5,
        // and "+5" with count -5 gives 5. With no prefix, count is used as is.
        record.displayCount.trim().startsWith("-") -> -kotlin.math.abs(record.count)
        record.displayCount.trim().startsWith("+") -> kotlin.math.abs(record.count)
        else -> record.count
    }

    companion object {
        /**
         * Used both as the request limit and as the threshold for hasMore.
         */
        private const val PAGE_SIZE = 20
    }
}
