/*
 * Keeps a pool of prompt drafts filled from a data source, refreshing in coroutines on the given
 * scope. Both scheduleRefresh and ensureFresh seed the pool from observe() and then call
 * fetchAccount. fetchAccount wraps fetch() in request and result telemetry and stores successful
 * results. draftCached and refreshPending gate repeat scheduling, while refreshJob lets
 * ensureFresh wait on its own earlier run.
 */
package app.generation

import app.analytics2.AnalyticsEvents
import app.analytics2.TelemetryFormatter
import app.analytics2.TelemetryHub
import app.share.result.Result2
import feed.CreateSuggestions
import feed.PromptCard
import feed.PromptQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AccountRefreshCoordinator(
    private val scope: CoroutineScope,
    private val dataSource: DataSource,
    private val inspirationContext: () -> InspirationFetchContext,
) {
    /**
     * hasKind and takeRandom are keyed by the same Boolean the public methods receive as forced.
     */
    private val draftStore = PromptQueue()
    private var draftCached = false
    private var refreshJob: Job? = null
    /**
     * Set before the launch and cleared only after fetchAccount returns, so overlapping
     * scheduleRefresh calls return early.
     */
    private var refreshPending = false

    fun scheduleRefresh(
        forced: Boolean,
        accountId: String?,
    ) {
        // Skip while a refresh runs, or when drafts are already cached and no refresh is forced.
        if (refreshPending || (draftCached && !forced)) return
        val draft = dataSource.observe(accountId)
        cacheDraft(draft)
        refreshPending = true
        scope.launch {
            fetchAccount(accountId)
            refreshPending = false
        }
    }

    suspend fun ensureFresh(forced: Boolean): Boolean {
        // Waits for a previous ensureFresh run that is still active, so its drafts are seen before
        // the pool is checked.
        refreshJob?.takeIf { it.isActive }?.join()
        if (draftStore.hasKind(forced)) return true
        val accountId = if (forced) "instruction" else "vocal"
        val refreshJob =
            scope.launch {
                val draft = dataSource.observe(accountId)
                cacheDraft(draft)
                fetchAccount(accountId)
            }
        this.refreshJob = refreshJob
        // Suspends until this run has stored its drafts; the final check can still be false if
        // both sources were empty or the fetch failed.
        refreshJob.join()
        return draftStore.hasKind(forced)
    }

    fun isFresh(forced: Boolean): Boolean = draftStore.hasKind(forced)

    fun requestRefresh(forced: Boolean) {
        scheduleRefresh(forced, accountId = null)
    }

    fun getDraft(forced: Boolean): PromptCard? = draftStore.takeRandom(forced)

    fun requestFreshness(forced: Boolean) {
        scope.launch { ensureFresh(forced) }
    }

    private suspend fun fetchAccount(accountId: String?): Result2<CreateSuggestions> {
        val ctx = inspirationContext()
        val startTime = System.currentTimeMillis()
        TelemetryHub.instance.track(
            AnalyticsEvents.inspirationRequest(
                musicMode = if (ctx.isInstrumental) "instrumental" else "vocal",
                hasIdea = ctx.hasPrompt(),
                autoGenerate = ctx.hasLyrics(),
            ),
        )
        val result = dataSource.fetch(accountId)
        val durationMs = System.currentTimeMillis() - startTime
        val resultCode = if (result is Result2.Success) "success" else "failed"
        // Null on success; on failure the error is reduced to a category for telemetry.
        val errorReason = (result as? Result2.Failure)?.error?.let { TelemetryFormatter.errorCategory(it) }
        TelemetryHub.instance.track(
            AnalyticsEvents.inspirationResult(resultCode, durationMs, errorReason),
        )
        return if (result is Result2.Success) {
            cacheDraft(result.value)
            result
        } else {
            // Clearing the flag lets the next unforced scheduleRefresh try again.
            draftCached = false
            result
        }
    }

    private fun cacheDraft(draft: CreateSuggestions): Boolean {
        // An empty result leaves draftCached as it was and adds nothing.
        if (!draft.isEmpty()) {
            draftCached = true
            draftStore.addUnique(draft.mapPromptsWithMode())
            return true
        }
        return false
    }
}
