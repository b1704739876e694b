/*
 * Keeps one BillingState flow for a billing screen and a stream of one-shot CreditsEffect events,
 * fed both by repository flows and by user intents. The constructor seeds state from the
 * repository's availability. init starts four collectors that copy balance, credits overview,
 * membership and purchase phase into state. handleIntent sends each intent to a coroutine in a
 * single scope. Purchases and restores first claim a busy flag, so a second one is turned away
 * while it is set. Repository results then become state copies and effects, with polling loops for
 * entitlement sync and account refresh. Catalog loads are guarded by load-state values, and close
 * cancels the scope together with every collector and loop.
 */
package billing2

import app.analytics2.PaymentEvents
import app.billing.OrderNotPaidCodes
import app.billing.PurchaseResult
import app.billing2.PlanType
import app.billing2.PurchaseAvailability
import app.billing2.PurchaseConfirmation
import app.billing2.PurchaseFlowState
import app.billing2.SubscriptionStatusClassifier
import app.billing2.isDeferredSubscriptionChange
import app.coroutines.CoroutineDispatchers
import app.share.result.AppError
import app.share.result.Result2
import billing.PurchaseService
import billing.ReconcileSummary
import billing.SyncState as TaskStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The dispatchers are used only to build the scope; all other work goes through the repository.
 */
class SubscriptionManager(
    private val repository: PurchaseService,
    dispatchers: CoroutineDispatchers,
) {
    /**
     * SupervisorJob keeps a failing child coroutine from cancelling its siblings, so one broken
     * collector or purchase does not stop the others.
     */
    private val scope = CoroutineScope(dispatchers.default + SupervisorJob())
    /**
     * Availability is read synchronously at construction. It is read again on every loadProducts
     * call.
     */
    private val membership = repository.availabilityFor(PlanType.MEMBERSHIP)
    private val credits = repository.availabilityFor(PlanType.CREDITS)
    /**
     * The initial selection resolves to MEMBERSHIP when it is available, otherwise CREDITS when
     * that is available, otherwise MEMBERSHIP as the fallback current value.
     */
    private val mutableState = MutableStateFlow(
        BillingState(
            availability = repository.fallbackAvailability(),
            membershipPurchaseAvailability = membership,
            creditsPurchaseAvailability = credits,
            selectedCategory = resolveActiveProduct(PlanType.MEMBERSHIP, membership, credits),
        ),
    )
    val state = mutableState.asStateFlow()
    /**
     * With no replay and DROP_OLDEST, tryEmit never suspends. Effects emitted while nothing
     * collects are lost, and once four effects wait on a slow collector the oldest is dropped.
     */
    private val intents = MutableSharedFlow<CreditsEffect>(extraBufferCapacity = 4, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val events = intents.asSharedFlow()

    /**
     * Each collector runs until the scope is cancelled in close and only overwrites its own field,
     * so the four never overwrite each other's data.
     */
    init {
        scope.launch {
            repository.balanceFlow().collect {
                mutableState.update { state -> state.copy(creditsBalance = it) }
            }
        }
        scope.launch {
            repository.creditsOverviewFlow().collect {
                mutableState.update { state -> state.copy(creditsOverview = it) }
            }
        }
        scope.launch {
            repository.membershipFlow().collect {
                mutableState.update { state -> state.copy(member = it) }
            }
        }
        scope.launch {
            // Any non-IDLE phase sets isPurchasing and IDLE clears it, whatever claimProduct or
            // startPurchase last wrote to that flag.
            repository.purchaseFlowStates().collect { phase ->
                mutableState.update { state ->
                    state.copy(
                        isPurchasing = phase != PurchaseFlowState.IDLE,
                        purchasePhase = phase,
                    )
                }
            }
        }
    }

    /**
     * A successful status check emits nothing; only a failure turns into a ShowError effect.
     */
    private fun refreshStatus() = scope.launch {
        when (val result = repository.checkStatus()) {
            is Result2.Success -> Unit
            is Result2.Failure -> intents.tryEmit(CreditsEffect.ShowError(result.error.toDisplayError()))
        }
    }

    /**
     * Clears both loading and purchasing, so any in-flight spinner stops. The message is kept in
     * state and is also emitted as an effect.
     */
    private fun reportError(error: AppError) {
        mutableState.update {
            it.copy(
                isLoading = false,
                isPurchasing = false,
                errorMessage = error.message,
            )
        }
        intents.tryEmit(CreditsEffect.ShowError(error.toDisplayError()))
    }

    /**
     * Business errors pass their own code through and every other subtype maps to a fixed restore
     * key; the when has no else branch, so it must name every AppError subtype.
     */
    private fun restoreErrorKeyOf(error: AppError): String = when (error) {
        is AppError.ApiBusiness -> error.code
        is AppError.NetworkError -> "billing.restore_network"
        is AppError.HttpError -> "billing.restore_http"
        is AppError.UnauthorizedError -> "billing.restore_unauthorized"
        is AppError.ValidationError -> "billing.restore_invalid"
        is AppError.AccountDeactivated -> "billing.restore_account_deactivated"
        is AppError.UnknownError -> "billing.restore_unknown"
    }

    private fun restorePurchases() = scope.launch {
        // claimCredits sets isRestoring and clears earlier restore results. It returns false when
        // a restore is already running, and this launch then ends without calling the store.
        if (!claimCredits()) return@launch
        when (val result = repository.restoreFromStore()) {
            is Result2.Success -> {
                mutableState.update { state ->
                    state.copy(
                        isRestoring = false,
                        restoreFailure = result.value,
                        restoreError = null,
                        outstandingPurchaseCategories = buildSet {
                            // Existing outstanding categories are kept. MEMBERSHIP is added only
                            // for a SyncingState with retained transactions: a count of 2 adds it,
                            // a count of 0 leaves the set as it was.
                            addAll(state.outstandingPurchaseCategories)
                            if ((result.value as? TaskStatus.SyncingState)?.let { it.retainedTransactionCount > 0 } == true) add(PlanType.MEMBERSHIP)
                        },
                    )
                }
                when (val status = result.value) {
                    is TaskStatus.RestoredState -> intents.tryEmit(CreditsEffect.RestoreSucceeded(status.subscriptionCount))
                    is TaskStatus.SyncingState -> {
                        intents.tryEmit(CreditsEffect.RestoreSyncing(status.subscriptionCount, status.retainedTransactionCount))
                        // Only a syncing result that asks for an account refresh starts the retry
                        // loop; otherwise the syncing effect is the only follow-up.
                        if (status.requiresAccountRefresh) retryRestore(status)
                    }
                    TaskStatus.EmptyState -> intents.tryEmit(CreditsEffect.RestoreEmpty)
                }
            }
            is Result2.Failure -> {
                // A failure stores both a key and a message and clears errorMessage, so restore
                // errors are shown through restoreError and RestoreFailed rather than the generic
                // error field.
                val restoreError = RestoreErrorInfo(restoreErrorKeyOf(result.error), result.error.message)
                mutableState.update {
                    it.copy(
                        isRestoring = false,
                        restoreError = restoreError,
                        errorMessage = null,
                    )
                }
                intents.tryEmit(CreditsEffect.RestoreFailed(restoreError.code, restoreError.message))
            }
        }
    }

    /**
     * Keeps the current category while it is available, otherwise falls back to the first
     * available one. Example: current CREDITS with credits unavailable and membership available
     * gives MEMBERSHIP; with neither available, current is returned unchanged.
     */
    private fun resolveActiveProduct(
        current: PlanType,
        membership: PurchaseAvailability,
        credits: PurchaseAvailability,
    ): PlanType = when {
        current == PlanType.MEMBERSHIP && membership is PurchaseAvailability.Available -> current
        current == PlanType.CREDITS && credits is PurchaseAvailability.Available -> current
        membership is PurchaseAvailability.Available -> PlanType.MEMBERSHIP
        credits is PurchaseAvailability.Available -> PlanType.CREDITS
        else -> current
    }

    /**
     * Applies a reconcile result to the outstanding set. A syncing restore with retained
     * transactions becomes a RestoredState once MEMBERSHIP is reported absent and not present.
     */
    private fun applyProductSets(
        present: Set<PlanType>,
        absent: Set<PlanType>,
    ) {
        // The restored status is kept outside the update lambda. The effect is emitted only after
        // the state change is committed, because update may run its lambda more than once.
        var restored: TaskStatus.RestoredState? = null
        mutableState.update { state ->
            var restoredFailure = state.restoreFailure
            val nextRestore = restoredFailure as? TaskStatus.SyncingState
            val shouldMarkSuccess = nextRestore?.retainedTransactionCount?.let { it > 0 } == true &&
                PlanType.MEMBERSHIP in absent &&
                PlanType.MEMBERSHIP !in present
            if (shouldMarkSuccess && nextRestore != null) {
                restored = TaskStatus.RestoredState(nextRestore.subscriptionCount)
                restoredFailure = restored
            }
            state.copy(
                restoreFailure = restoredFailure,
                outstandingPurchaseCategories = (state.outstandingPurchaseCategories + present) - absent,
            )
        }
        restored?.let { intents.tryEmit(CreditsEffect.RestoreSucceeded(it.subscriptionCount)) }
    }

    /**
     * The return inside the inline update lambda leaves claimProduct with false and writes nothing
     * when a purchase is already running. Otherwise the plan's purchase state is reset through
     * PurchaseTransitions and the flag is raised in the same atomic update.
     */
    private fun claimProduct(planType: PlanType): Boolean {
        mutableState.update { state ->
            if (state.isPurchasing) return false
            PurchaseTransitions.withPurchaseReset(state, planType).copy(
                isPurchasing = true,
                purchaseFailure = null,
                errorMessage = null,
            )
        }
        return true
    }

    /**
     * Same claim pattern as claimProduct, guarded by isRestoring instead of isPurchasing.
     */
    private fun claimCredits(): Boolean {
        mutableState.update { state ->
            if (state.isRestoring) return false
            state.copy(
                isRestoring = true,
                restoreFailure = null,
                restoreError = null,
                errorMessage = null,
            )
        }
        return true
    }

    private fun checkAcknowledgement() = scope.launch {
        when (val result = repository.acknowledgePurchases()) {
            is Result2.Success -> {
                // An effect is emitted only when the grant flag is set; a success without a grant
                // and every failure stay silent.
                if (result.value.granted) intents.tryEmit(CreditsEffect.DailyCreditsGranted(result.value.points))
            }
            is Result2.Failure -> Unit
        }
    }

    /**
     * Checks up to four times, waiting 1.5 s between checks, so there are at most three waits. If
     * no check passes, nothing is emitted and the plan stays outstanding.
     */
    private fun pollEntitlement(
        confirmation: PurchaseConfirmation,
        planType: PlanType,
        previousPoints: Long?,
    ) = scope.launch {
        repeat(4) { attempt ->
            val status = repository.checkStatus()
            val active = when (planType) {
                PlanType.MEMBERSHIP -> {
                    // Membership counts as active once the membership flow reports the plan code
                    // from the confirmation.
                    repository.membershipFlow().value?.currentPlanCode == confirmation.planCode
                }
                PlanType.CREDITS -> {
                    val points = repository.balanceFlow().value?.remaining
                    // Credits count as active when the balance rose, or when any balance is known
                    // and none was captured before. Example: 100 before and 150 now passes; 100
                    // before and 100 now does not.
                    points != null && (previousPoints == null || points > previousPoints)
                }
            }
            // All three conditions must hold on the same attempt. When isStoreFinalized is false,
            // no attempt can pass.
            if (confirmation.isStoreFinalized && status is Result2.Success && active) {
                mutableState.update { it.copy(outstandingPurchaseCategories = it.outstandingPurchaseCategories - planType) }
                intents.tryEmit(CreditsEffect.PurchaseSucceeded)
                return@launch
            }
            if (attempt < 3) delay(1_500)
        }
    }

    /**
     * Ends at the first successful status check; four failed checks leave state unchanged and emit
     * nothing.
     */
    private fun retryRestore(syncing: TaskStatus.SyncingState) = scope.launch {
        repeat(4) { attempt ->
            if (repository.checkStatus() is Result2.Success) {
                // With no retained transactions the restore is complete. Otherwise it stays
                // syncing with the refresh request cleared, and a later applyProductSets call can
                // complete it.
                if (syncing.retainedTransactionCount == 0) {
                    mutableState.update {
                        it.copy(
                            restoreFailure = TaskStatus.RestoredState(syncing.subscriptionCount),
                            restoreError = null,
                        )
                    }
                    intents.tryEmit(CreditsEffect.RestoreSucceeded(syncing.subscriptionCount))
                } else {
                    mutableState.update {
                        it.copy(
                            restoreFailure = syncing.copy(requiresAccountRefresh = false),
                            restoreError = null,
                        )
                    }
                }
                return@launch
            }
            if (attempt < 3) delay(1_500)
        }
    }

    /**
     * All intents are handled without suspending: most launch coroutines, while SelectCategory
     * updates state in place.
     */
    fun handleIntent(intent: BillingAction) {
        when (intent) {
            is BillingAction.Load -> refresh()
            is BillingAction.RefreshAccount -> refreshStatus()
            is BillingAction.ClaimDailyCredits -> checkAcknowledgement()
            is BillingAction.SelectCategory -> mutableState.update { current ->
                val availability = when (intent.category) {
                    PlanType.MEMBERSHIP -> current.membershipPurchaseAvailability
                    PlanType.CREDITS -> current.creditsPurchaseAvailability
                }
                // A category that is not Available is ignored and the selection stays as it was.
                if (availability is PurchaseAvailability.Available) current.copy(selectedCategory = intent.category) else current
            }
            is BillingAction.PurchaseMembership -> startPurchase(intent.planCode, PlanType.MEMBERSHIP) {
                repository.purchaseMembership(intent.planCode)
            }
            is BillingAction.PurchaseCredits -> startPurchase(intent.planCode, PlanType.CREDITS) {
                repository.purchaseCredits(intent.planCode)
            }
            BillingAction.RestorePurchases -> restorePurchases()
        }
    }

    private fun startPurchase(
        planCode: String,
        planType: PlanType,
        purchase: suspend () -> Result2<PurchaseResult>,
    ) = scope.launch {
        // Claiming resets this plan's earlier failure, so an unclaimable purchase returns before
        // any state is touched.
        if (!claimProduct(planType)) return@launch
        val currentSubscription = mutableState.value.member
        val currentPlan = currentSubscription?.currentPlanCode.orEmpty()
        // Picks the analytics action for membership purchases that replace an existing plan. A
        // canceling status gives resubscribe, the same plan code gives renew, and a different one
        // gives upgrade. Credits purchases, or members with a blank plan, get null and nothing is
        // logged.
        val subscriptionAction = if (planType == PlanType.MEMBERSHIP && currentPlan.isNotBlank()) {
            when {
                SubscriptionStatusClassifier.isCancelingStatus(mutableState.value.member?.currentSubStatus) -> "resubscribe"
                currentPlan == planCode -> "renew"
                else -> "upgrade"
            }
        } else {
            null
        }
        val availability = when (planType) {
            PlanType.MEMBERSHIP -> mutableState.value.membershipPurchaseAvailability
            PlanType.CREDITS -> mutableState.value.creditsPurchaseAvailability
        }
        // Fallback availability blocks the purchase call: the flag is cleared and the repository's
        // message is shown instead.
        if (availability is PurchaseAvailability.UnavailableFallback) {
            mutableState.update { it.copy(isPurchasing = false) }
            intents.tryEmit(CreditsEffect.ShowPassiveMessage(availability.message))
            return@launch
        }
        // The balance is captured before purchasing so pollEntitlement can tell whether credits
        // were added.
        val beforePoints = repository.balanceFlow().value?.remaining
        when (val result = purchase()) {
            is Result2.Success -> when (val purchaseResult = result.value) {
                is PurchaseResult.Completed -> {
                    subscriptionAction?.let {
                        PaymentEvents.logSubscriptionAction(
                            action = it,
                            currentPlan = currentPlan,
                            targetPlan = planCode,
                            success = true,
                            inAppPurchaseNo = purchaseResult.confirmation.orderId,
                            pageName = "subscription_hub",
                        )
                    }
                    mutableState.update { it.copy(isPurchasing = false) }
                    // Completed purchases take one of three paths: a deferred subscription change
                    // is only scheduled, a syncing entitlement is polled, and everything else
                    // succeeds at once.
                    if (purchaseResult.confirmation.isDeferredSubscriptionChange()) {
                        mutableState.update {
                            it.copy(
                                purchaseFailure = null,
                                pendingPurchaseCategories = it.pendingPurchaseCategories - planType,
                                outstandingPurchaseCategories = it.outstandingPurchaseCategories - planType,
                            )
                        }
                        intents.tryEmit(CreditsEffect.SubscriptionChangeScheduled)
                    } else if (purchaseResult.isEntitlementSyncing) {
                        // The plan is marked as awaiting confirmation and polling starts with the
                        // balance captured before the purchase.
                        mutableState.update { PurchaseTransitions.withConfirmationPending(it, planType) }
                        intents.tryEmit(CreditsEffect.PurchaseSyncing)
                        pollEntitlement(purchaseResult.confirmation, planType, beforePoints)
                    } else {
                        mutableState.update {
                            it.copy(
                                purchaseFailure = null,
                                pendingPurchaseCategories = it.pendingPurchaseCategories - planType,
                                outstandingPurchaseCategories = it.outstandingPurchaseCategories - planType,
                            )
                        }
                        intents.tryEmit(CreditsEffect.PurchaseSucceeded)
                    }
                }
                PurchaseResult.Pending -> {
                    // A pending purchase stays recorded for the plan while the busy flag is
                    // released.
                    mutableState.update { PurchaseTransitions.withPurchasePending(it, planType).copy(isPurchasing = false) }
                    intents.tryEmit(CreditsEffect.PurchasePending(planType))
                }
                // Cancellation resets the plan silently, with no effect emitted.
                PurchaseResult.Cancelled -> mutableState.update {
                    PurchaseTransitions.withPurchaseReset(it, planType).copy(
                        isPurchasing = false,
                        purchaseFailure = null,
                    )
                }
            }
            is Result2.Failure -> {
                val error = result.error
                // Every failure first resets the plan; the special codes below then replace that
                // state with their own.
                mutableState.update { PurchaseTransitions.withPurchaseReset(it, planType).copy(isPurchasing = false) }
                // This code is handled as syncing instead of failure, but no polling is started
                // here.
                if ((error as? AppError.ApiBusiness)?.code == "billing.confirmation_pending") {
                    mutableState.update { PurchaseTransitions.withConfirmationPending(it, planType).copy(errorMessage = null) }
                    intents.tryEmit(CreditsEffect.PurchaseSyncing)
                    return@launch
                }
                // Order-not-paid codes show only a fixed toast, with no failure record or
                // analytics.
                if ((error as? AppError.ApiBusiness)?.code?.let(OrderNotPaidCodes::isOrderNotPaid) == true) {
                    mutableState.update { it.copy(errorMessage = null) }
                    intents.tryEmit(CreditsEffect.ShowToast("支付未完成，可稍后在订单记录中查看"))
                    return@launch
                }
                val userError = error.message
                when {
                    // Validation failures on the user field are ignored without feedback.
                    error is AppError.ValidationError && error.field == "user" -> Unit
                    else -> {
                        subscriptionAction?.let {
                            PaymentEvents.logSubscriptionAction(
                                action = it,
                                currentPlan = currentPlan,
                                targetPlan = planCode,
                                success = false,
                                inAppPurchaseNo = "",
                                pageName = "subscription_hub",
                            )
                        }
                        // Failures are recorded per plan. ACCOUNT_MISMATCH also marks the plan
                        // outstanding, while other failures leave that set as it was.
                        val failure = BillingPurchaseFailure(purchaseErrorKeyOf(error), userError, planType)
                        mutableState.update {
                            it.copy(
                                purchaseFailure = failure,
                                outstandingPurchaseCategories = if (error is AppError.ApiBusiness && error.code == "ACCOUNT_MISMATCH") {
                                    it.outstandingPurchaseCategories + planType
                                } else {
                                    it.outstandingPurchaseCategories
                                },
                                errorMessage = null,
                            )
                        }
                        intents.tryEmit(CreditsEffect.PurchaseRejected(failure.code, failure.message, planType))
                    }
                }
            }
        }
    }

    /**
     * A blank business code falls back to a generic purchase key; other subtypes get fixed keys,
     * and there is no else branch.
     */
    private fun purchaseErrorKeyOf(error: AppError): String = when (error) {
        is AppError.ApiBusiness -> error.code.ifBlank { "billing.purchase_business" }
        is AppError.UnauthorizedError -> "billing.purchase_unauthorized"
        is AppError.NetworkError -> "billing.purchase_network"
        is AppError.HttpError -> "billing.purchase_http"
        is AppError.ValidationError -> "billing.purchase_invalid"
        is AppError.AccountDeactivated -> "billing.purchase_account_deactivated"
        is AppError.UnknownError -> "billing.purchase_internal"
    }

    /**
     * Availability is re-read before the catalog call, and the selection is re-resolved both
     * before and after it so that it points to an available category.
     */
    private fun loadProducts(refreshAccount: Boolean) = scope.launch {
        val membership = repository.availabilityFor(PlanType.MEMBERSHIP)
        val credits = repository.availabilityFor(PlanType.CREDITS)
        mutableState.update {
            it.copy(
                membershipCatalogFailure = null,
                creditsCatalogFailure = null,
                availability = repository.fallbackAvailability(),
                membershipPurchaseAvailability = membership,
                creditsPurchaseAvailability = credits,
                selectedCategory = resolveActiveProduct(it.selectedCategory, membership, credits),
                isLoading = true,
                errorMessage = null,
            )
        }
        // Records the catalog outcome so the account step below can combine it into
        // initialLoadState.
        var catalogSucceeded = true
        when (val result = repository.loadCatalog()) {
            is Result2.Success -> mutableState.update {
                it.copy(
                    membershipPlans = result.value.membershipPlans,
                    creditsPlans = result.value.creditsPlans,
                    membershipCatalogFailure = result.value.membershipFailure,
                    creditsCatalogFailure = result.value.creditsFailure,
                    selectedCategory = resolveActiveProduct(it.selectedCategory, membership, credits),
                    catalogLoadState = CatalogLoadState.SUCCEEDED,
                    isLoading = false,
                )
            }
            is Result2.Failure -> {
                catalogSucceeded = false
                // reportError clears isLoading, so the load ends. RETRY_PENDING then lets
                // retryLoading start it again.
                reportError(result.error)
                mutableState.update { it.copy(catalogLoadState = CatalogLoadState.RETRY_PENDING) }
            }
        }
        // Plain catalog loads stop here; only refresh also refreshes the account.
        if (!refreshAccount) return@launch
        val accountResult = repository.refreshAccountStatus()
        mutableState.update {
            it.copy(
                initialLoadState = if (catalogSucceeded && accountResult is Result2.Success) {
                    InitialLoadState.SUCCEEDED
                } else {
                    InitialLoadState.RETRY_PENDING
                },
            )
        }
    }

    /**
     * Does nothing while a catalog load is marked LOADING, so repeated calls start at most one
     * load at a time.
     */
    fun startLoading() {
        if (mutableState.value.catalogLoadState == CatalogLoadState.LOADING) return
        mutableState.update { it.copy(catalogLoadState = CatalogLoadState.LOADING) }
        loadProducts(refreshAccount = false)
    }

    /**
     * Guards on initialLoadState, not catalogLoadState, and then marks both as LOADING before
     * starting the full load.
     */
    private fun refresh() {
        if (mutableState.value.initialLoadState == InitialLoadState.LOADING) return
        mutableState.update {
            it.copy(
                initialLoadState = InitialLoadState.LOADING,
                catalogLoadState = CatalogLoadState.LOADING,
            )
        }
        loadProducts(refreshAccount = true)
    }

    /**
     * Fire-and-forget: the result of the daily credit claim is not read.
     */
    fun refreshCredits() = scope.launch { repository.claimDailyCredits() }

    fun applySummary(summary: ReconcileSummary) {
        // Present is the retained plus refresh-pending categories, and absent is the synchronized
        // ones minus those. Example: synchronized {MEMBERSHIP, CREDITS} and retained {CREDITS}
        // give present {CREDITS} and absent {MEMBERSHIP}.
        applyProductSets(
            present = summary.retainedTransactionCategories + summary.refreshPendingCategories,
            absent = summary.synchronizedCategories - (summary.retainedTransactionCategories + summary.refreshPendingCategories),
        )
    }

    fun retryLoading() {
        // Only a failed catalog load can be retried; in any other load state the call does
        // nothing.
        if (mutableState.value.catalogLoadState == CatalogLoadState.RETRY_PENDING) startLoading()
    }

    /**
     * After cancellation, coroutines launched in this scope do not run, so the manager cannot be
     * used again after close.
     */
    fun close() = scope.cancel()
}
