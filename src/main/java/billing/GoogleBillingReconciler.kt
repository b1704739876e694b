package billing

import app.billing.BillingImpl
import app.billing2.GooglePendingCategory
import app.share.result.Result2
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.logging.BillingLoggers
import app.logging.Logger

/**
 * Runs Google purchase reconciliation, one run at a time, and tracks the pending purchases of the
 * current user.
 */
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
    private val mutex = Mutex()
    private val pendingPurchases = mutableSetOf<PendingGooglePurchase>()
    private var activeTicket: CompletableDeferred<ReconcileSummary>? = null
    private var currentUserId: String? = null

    fun setUserId(userId: String) {
        val normalized = userId.trim()
        if (normalized.isBlank()) return
        // Switching to a different user drops the previous user's pending purchases. Setting the
        // same user again keeps them. Blank IDs are ignored.
        if (currentUserId != normalized) pendingPurchases.clear()
        currentUserId = normalized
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
        // Under the mutex, either join the ticket already in flight or create one and become its
        // owner. Only the owner does the work.
        val flight = mutex.withLock {
            activeTicket?.let { ticket ->
                Flight(ticket = ticket, isOwner = false)
            } ?: CompletableDeferred<ReconcileSummary>().also { createdTicket ->
                activeTicket = createdTicket
            }.let { createdTicket ->
                Flight(ticket = createdTicket, isOwner = true)
            }
        }
        // Joiners get the owner's result. A failure or cancellation of the owner's run surfaces
        // here too.
        if (!flight.isOwner) return flight.ticket.await()

        val ticket = flight.ticket
        try {
            ticket.complete(reconcilePurchases())
        } catch (cancelled: CancellationException) {
            // Cancelling the ticket stops joiners from waiting forever. Rethrowing keeps the
            // owner's caller cancelled.
            ticket.cancel(cancelled)
            throw cancelled
        } catch (error: Throwable) {
            // The error is stored rather than thrown, so the final await rethrows it to the owner,
            // just as joiners see it.
            ticket.completeExceptionally(error)
        } finally {
            mutex.withLock {
                // Releasing the ticket lets the next call start a fresh run instead of reusing a
                // finished result.
                if (activeTicket === ticket) activeTicket = null
            }
        }
        return ticket.await()
    }

    private suspend fun reconcilePurchases(): ReconcileSummary {
        logger.log(TAG, "reconcile_start")
        val pendingResult = inAppPurchase.queryPurchases()
        // A failed query counts as zero purchases. The summary reports the failure through
        // isPendingQuerySuccessful.
        val pending = (pendingResult as? Result2.Success)?.value.orEmpty()
        val candidates = pending.filter { purchase -> purchase.isPurchased }

        var synchronized = 0
        var failed = 0
        val retainedTransactions = linkedSetOf<GooglePendingCategory>()
        val synchronizedTransactions = linkedSetOf<String>()
        for (purchase in candidates) {
            val transactionId = purchase.transactionId.trim()
            val category = purchase.pendingCategory
            val proof = GooglePurchaseProof(
                sourceId = purchase.orderId,
                playStorePurchaseState = purchase.purchaseState,
                transactionId = transactionId,
                purchaseToken = purchase.purchaseToken,
                productId = purchase.productId
            )
            val validation = inAppPurchase.validatePurchase(
                proof = proof,
                acknowledge = true
            )
            when (validation) {
                is Result2.Success -> {
                    synchronized++
                    synchronizedTransactions += transactionId
                }
                is Result2.Failure -> {
                    failed++
                    if (category != null) {
                        retainedTransactions += category
                        repository.markPending(category)
                    }
                    isAccountMismatch(validation.error)
                }
            }
        }

        // The repository is synced only when at least one purchase validated.
        if (synchronized > 0) {
            repository.syncPurchases()
        }
        return ReconcileSummary(
            isPendingQuerySuccessful = pendingResult is Result2.Success,
            pendingCount = candidates.size,
            synchronizedCount = synchronized,
            failedCount = failed,
            retainedTransactionCategories = retainedTransactions,
            synchronizedTransactions = synchronizedTransactions
        )
    }

    private sealed class ReconcileStep

    private data class Flight(
        val ticket: CompletableDeferred<ReconcileSummary>,
        val isOwner: Boolean
    )

    private companion object {
        const val TAG = "GoogleBillingReconciler"
    }
}
