/*
 * Confirms pending Google Play purchases with the server, then acknowledges them in the store and
 * reports the counts in a ReconcileSummary. reconcile lets one caller run the pass while later
 * callers await the same ticket. The pass queries store purchases and skips tokens the context
 * store already marks as confirmed. It sends every other token through confirmWithRetry. A success
 * records the token hash, acknowledges the purchase and drops it from the pending set, while a
 * failure keeps it pending and hands its category to the repository. setUserId and clearUser
 * switch the context store's partition and drop pending entries when the user changes.
 */
package billing

import app.billing.BillingImpl
import app.billing2.GooglePurchaseConfirmation
import app.billing2.PlanType
import app.billing2.PurchaseChannel
import app.billing2.PurchaseReceipt
import app.network3.HashUtils
import app.share.result.AppError
import kotlinx.coroutines.delay
import app.share.result.Result2
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.logging.BillingLoggers
import app.logging.Logger

class GoogleBillingReconciler(
    private val googlePayApi: CoroutineScopes,
    private val inAppPurchase: BillingImpl,
    private val repository: PurchaseService,
    private val contextStore: GooglePurchaseContextStore,
    private val sessionRefresher: PlaybackReadyProbe = FalseChecker,
    private val confirmRetryDelaysMs: List<Long> = listOf(0, 2_000, 10_000),
    private val logger: Logger = BillingLoggers.get(),
    private val flavor: String = "overseas"
) : PlaylistSongsPage {
    /**
     * Guards only activeTicket, so concurrent reconcile calls see one running pass at most.
     */
    private val mutex = Mutex()
    /**
     * Holds tokens that failed confirmation, keyed by hash and category; failures add entries,
     * successes remove them, and a user change empties the set.
     */
    private val pendingPurchases = mutableSetOf<PendingGooglePurchase>()
    /**
     * The deferred result of the pass in progress, or null when none runs.
     */
    private var activeTicket: CompletableDeferred<ReconcileSummary>? = null
    private var currentUserId: String? = null

    fun setUserId(userId: String) {
        val normalized = userId.trim()
        // A blank id is ignored and leaves the current user, pending set and partition unchanged.
        if (normalized.isBlank()) return
        // Re-setting the same user keeps pending entries; only a different user drops them.
        if (currentUserId != normalized) pendingPurchases.clear()
        currentUserId = normalized
        // Scopes stored purchase contexts and confirmed tokens to this flavor and user.
        contextStore.setPartition(flavor, normalized)
    }

    fun clearUser() {
        currentUserId = null
        pendingPurchases.clear()
        contextStore.logout()
    }

    fun clearPending() {
        pendingPurchases.clear()
    }

    // Only one reconciliation runs at a time; concurrent callers await the running one's result.
    override suspend fun reconcile(): ReconcileSummary {
        // Under the lock, the first caller creates and publishes a ticket and becomes its owner;
        // any caller arriving while it is set joins that ticket instead.
        val flight = mutex.withLock {
            activeTicket?.let { ticket ->
                Flight(ticket = ticket, isOwner = false)
            } ?: CompletableDeferred<ReconcileSummary>().also { createdTicket ->
                activeTicket = createdTicket
            }.let { createdTicket ->
                Flight(ticket = createdTicket, isOwner = true)
            }
        }
        // Joiners get the owner's result, its exception, or a cancellation if the owner was
        // cancelled.
        if (!flight.isOwner) return flight.ticket.await()

        val ticket = flight.ticket
        try {
            ticket.complete(reconcilePurchases())
        } catch (cancelled: CancellationException) {
            // Cancelling the ticket wakes the joiners before the cancellation is rethrown to the
            // owner.
            ticket.cancel(cancelled)
            throw cancelled
        } catch (error: Throwable) {
            // The error is not rethrown here; the await below raises it for the owner, as it does
            // for the joiners.
            ticket.completeExceptionally(error)
        } finally {
            mutex.withLock {
                // The identity check clears only this owner's ticket, so the next reconcile starts
                // a fresh pass.
                if (activeTicket === ticket) activeTicket = null
            }
        }
        return ticket.await()
    }

    private suspend fun reconcilePurchases(): ReconcileSummary {
        logger.log(TAG, "reconcile_start")
        val pendingResult = inAppPurchase.queryPurchases()
        // A failed query counts as no purchases, but the summary still flags the query as
        // unsuccessful.
        val pending = (pendingResult as? Result2.Success)?.value.orEmpty()
        // Only Google Play purchases with a token are candidates; a receipt's raw value is its
        // purchase token.
        val candidates = pending.filter { purchase ->
            purchase.channel == PurchaseChannel.GooglePlay && purchase.rawValue.isNotBlank()
        }

        // For example, with 3 candidates where 1 is skipped, 1 confirmed and 1 failed, the summary
        // reports pendingCount 3 and 1 in each of the three counts.
        var synchronized = 0
        var failed = 0
        var skipped = 0
        val retainedTransactions = linkedSetOf<PlanType>()
        val synchronizedCategories = linkedSetOf<PlanType>()
        for (purchase in candidates) {
            val purchaseToken = purchase.rawValue.trim()
            // The context store keys tokens by the SHA-256 hex of the trimmed token.
            val tokenHash = HashUtils.sha256Hex(purchaseToken)
            val category = purchase.pendingCategory()
            // A token the server already confirmed (an active subscription stays listed) is not
            // sent again.
            if (contextStore.isTokenConfirmed(tokenHash)) {
                skipped++
                continue
            }
            // The stored purchase context names the plan and order the token was bought for.
            val context = contextStore.claimContext(tokenHash)
            // Without a stored context, the plan code and order number go to the server as null.
            val validation = confirmWithRetry(context?.planCode, context?.inAppPurchaseNo, purchaseToken)
            when (validation) {
                is Result2.Success -> {
                    // The server has granted the purchase, so the store may finish it.
                    contextStore.confirmToken(tokenHash, purchase.productType ?: context?.productType)
                    // The store is acknowledged only after the token is recorded, so a later pass
                    // skips it even if this purchase stays listed.
                    inAppPurchase.acknowledgePurchase(purchase)
                    pendingPurchases.remove(PendingGooglePurchase(tokenHash, category))
                    synchronized++
                    if (category != null) synchronizedCategories += category
                }
                is Result2.Failure -> {
                    failed++
                    pendingPurchases += PendingGooglePurchase(tokenHash, category)
                    // A failure with no known category is counted but not reported to the
                    // repository.
                    if (category != null) {
                        retainedTransactions += category
                        repository.addUnfinishedCategory(category)
                    }
                    // A mismatch is only logged; it is still counted and kept like any other
                    // failure.
                    if (isAccountMismatch(validation.error)) {
                        logger.log(TAG, "reconcile_account_mismatch flavor=$flavor")
                    }
                }
            }
        }

        // Entitlements are rechecked only when something was confirmed; if 2 were confirmed and
        // checkStatus fails, the refresh is marked pending for their categories.
        val refreshed = synchronized == 0 || repository.checkStatus() is Result2.Success
        return ReconcileSummary(
            isPendingQuerySuccessful = pendingResult is Result2.Success,
            pendingCount = candidates.size,
            confirmedCount = synchronized,
            retainedCount = failed,
            skippedCount = skipped,
            isEntitlementRefreshPending = !refreshed,
            retainedTransactionCategories = retainedTransactions,
            refreshPendingCategories = if (refreshed) emptySet() else synchronizedCategories,
            synchronizedCategories = synchronizedCategories,
        )
    }

    /**
     * Confirms one purchase with the server. Transient failures are retried after the given
     * delays; an expired session is refreshed once per attempt.
     */
    private suspend fun confirmWithRetry(
        planCode: String?,
        inAppPurchaseNo: String?,
        purchaseToken: String,
    ): Result2<GooglePurchaseConfirmation> {
        // This placeholder failure is returned only when the delay list is empty.
        var last: Result2<GooglePurchaseConfirmation> =
            Result2.Failure(AppError.ApiBusiness("billing.confirmation_pending", "Google Play purchase confirmation is pending"))
        for (delayMs in confirmRetryDelaysMs) {
            // Each delay is waited before its attempt, so the default list calls at once, then
            // after 2 s and after 10 s more.
            if (delayMs > 0L) delay(delayMs)
            last = googlePayApi.confirmPurchase(planCode, inAppPurchaseNo, purchaseToken)
            val failure = last as? Result2.Failure ?: return last
            // An unauthorized error gets one immediate second call when isPlaybackReady returns
            // true; otherwise it falls through to the transient check like any other error.
            if (failure.error is AppError.UnauthorizedError && sessionRefresher.isPlaybackReady()) {
                last = googlePayApi.confirmPurchase(planCode, inAppPurchaseNo, purchaseToken)
                val retried = last as? Result2.Failure ?: return last
                // A transient failure on the second call moves on to the next delay.
                if (!isTransient(retried.error)) return last
            } else if (!isTransient(failure.error)) {
                return last
            }
        }
        return last
    }

    /**
     * Matches the code exactly, without trimming or changing case; calls inside this class resolve
     * to this member rather than the top-level function.
     */
    private fun isAccountMismatch(error: AppError): Boolean = (error as? AppError.ApiBusiness)?.code == "ACCOUNT_MISMATCH"

    // The receipt's category, or the one its store product type implies.
    private fun PurchaseReceipt.pendingCategory(): PlanType? =
        category ?: when (productType?.trim()?.uppercase()) {
            "SUBS" -> PlanType.MEMBERSHIP
            "INAPP" -> PlanType.CREDITS
            else -> null
        }

    private sealed class ReconcileStep

    /**
     * isOwner marks the caller that created the ticket and must run the pass and complete it.
     */
    private data class Flight(
        val ticket: CompletableDeferred<ReconcileSummary>,
        val isOwner: Boolean
    )

    private companion object {
        const val TAG = "GoogleBillingReconciler"
    }
}

/** A purchase the server has not confirmed yet, by token hash and category. */
private data class PendingGooglePurchase(
    val purchaseTokenHash: String,
    val category: PlanType?,
)
