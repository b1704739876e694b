/*
 * Holds the account's membership, balance and credits overview in state flows that each successful
 * refresh writes and callers observe, and runs the store purchase for plans found in the last
 * loaded catalog. Every server call goes through withSessionRefresh, which retries once after an
 * unauthorized failure when the session probe reports ready. A purchase checks availability, finds
 * the plan, pays through the store, acknowledges the receipt, then refreshes entitlement and
 * compares the state before and after to tell whether the grant shows yet, publishing each stage
 * in the purchase status flow. Subclasses may replace the catalog filter and both purchase steps.
 * Each purchase gets telemetry from the transaction when one is given, else from the logging
 * fallback.
 */
package billing

import app.billing.BillingImpl
import app.billing.PayResult
import app.billing.PurchaseResult
import app.billing2.Balance
import app.billing2.BillingPlan
import app.billing2.CreditType
import app.billing2.CreditsOverview
import app.billing2.CreditsRecord
import app.billing2.DailyCreditsGrant
import app.billing2.GooglePurchaseStatus
import app.billing2.InAppPurchaseCapabilities
import app.billing2.InAppPurchasePlan
import app.billing2.MemberOverview
import app.billing2.PlanType
import app.billing2.ProductInfo
import app.billing2.PurchaseAvailability
import app.billing2.PurchaseConfirmation
import app.billing2.PurchaseFlowState
import app.billing2.PurchaseOrder
import app.logging.Logger
import app.share.result.AppError
import app.share.result.Result2
import clock.AppClock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The billing repository shared by every channel: the account state (membership, balance, credits
 * overview), the catalog, and the store purchase flow. Channels that need a server-side order
 * ([PurchaseRepository]) override the purchase and catalog steps; the store flow here is the one
 * the App Store channel uses.
 */
abstract class BillingRepository(
    private val inAppPurchaseApi: InAppPurchaseApi,
    private val creditsApi: CreditsApi,
    private val memberApi: MemberApi,
    protected val inAppPurchase: BillingImpl,
    private val sessionRefresher: PlaybackReadyProbe,
    private val balanceCache: BalanceStorage,
    protected val capabilities: InAppPurchaseCapabilities,
    protected val flavor: String,
    protected val logger: Logger,
    private val purchaseTransaction: PurchaseTransaction?,
    protected val appClock: AppClock,
    protected val confirmRetryDelaysMs: List<Long>,
    private val onAppleConfirmationPending: () -> Unit,
) : PurchaseService {

    /** The steps of one purchase attempt, as telemetry records them. */
    interface PurchaseTelemetry {
        /**
         * Called in the store flow after paymentReturned, once the receipt yields an order number.
         */
        fun orderCreated(orderNo: String)

        /**
         * Called only after the store pay succeeds; a cancelled or failed pay never reaches it.
         */
        fun paymentReturned()

        fun orderStatus(
            status: String,
            orderNo: String,
        )

        /**
         * The store flow passes "FAILED", "PENDING" or "PAID"; a cancelled pay returns without
         * calling finish.
         */
        fun finish(result: String)
    }

    // The cached balance is shown until the first refresh answers.
    private val _balance = MutableStateFlow(balanceCache.getBalance())
    /**
     * purchaseFromStore reads remaining from this before and after paying to judge whether a
     * credits pack was applied.
     */
    protected val balance: StateFlow<Balance?> = _balance.asStateFlow()

    /**
     * Null until the first successful membership refresh; telemetryInAppPurchaseAction treats null
     * as having no current plan.
     */
    private val _membership = MutableStateFlow<MemberOverview?>(null)
    protected val membership: StateFlow<MemberOverview?> = _membership.asStateFlow()

    /**
     * Only refreshCreditsOverview writes this; a failed refresh leaves the last value in place.
     */
    private val _creditsOverview = MutableStateFlow<CreditsOverview?>(null)
    override val creditsOverview: StateFlow<CreditsOverview?> = _creditsOverview.asStateFlow()

    /**
     * Mutable and protected so subclasses can publish their own stages; the store flow goes
     * PRESENTING_STORE, CONFIRMING_SERVER, REFRESHING_ENTITLEMENT and always ends at IDLE.
     */
    protected val _purchaseStatus = MutableStateFlow(PurchaseFlowState.IDLE)

    /** The last catalog loaded; purchases only accept plans from it. */
    protected var catalog: BillingCatalog = BillingCatalog()
        /**
         * Only loadCatalog assigns it; subclasses can read it but not replace it.
         */
        private set

    /**
     * Worked out on each call from the capabilities and the store's current availability, so it
     * follows store changes without any refresh.
     */
    override fun availabilityFor(category: PlanType): PurchaseAvailability =
        capabilities.availabilityFor(category, inAppPurchase.isAvailable())

    override fun fallbackAvailability(): PurchaseAvailability =
        capabilities.channelAvailability(inAppPurchase.isAvailable())

    override fun balanceFlow(): StateFlow<Balance?> = balance

    override fun creditsOverviewFlow(): StateFlow<CreditsOverview?> = creditsOverview

    override fun membershipFlow(): StateFlow<MemberOverview?> = membership

    override fun purchaseFlowStates(): Flow<PurchaseFlowState> = _purchaseStatus.asStateFlow()

    override suspend fun loadCatalog(): Result2<BillingCatalog> =
        when (val plans = withSessionRefresh { inAppPurchaseApi.getPlans(null) }) {
            is Result2.Failure -> plans
            is Result2.Success -> {
                // Goes through the protected overload, so a subclass's catalog filter decides what
                // is kept.
                val loaded = loadCatalog(plans.value)
                // Only a successful load replaces the catalog; after a failure, purchases still
                // match plans from the previous one.
                if (loaded is Result2.Success) catalog = loaded.value
                loaded
            }
        }

    /**
     * Refreshes membership and balance only; the credits overview is left as it is.
     */
    override suspend fun checkStatus(): Result2<Unit> = refreshEntitlement()

    override suspend fun refreshAccountStatus(): Result2<Unit> {
        // Both refreshes always run; if entitlement fails and the overview succeeds, the
        // entitlement failure is returned.
        val entitlement = refreshEntitlement()
        val overview = refreshCreditsOverview()
        return entitlement as? Result2.Failure ?: overview
    }

    // Callers read the refreshed overview from [creditsOverview] after a success.
    override suspend fun refreshPurchases(): Result2<Unit> {
        // The overview and the balance refresh both run; an overview failure takes precedence over
        // the balance result.
        val overview = refreshCreditsOverview()
        val balanceResult = refreshBalance()
        return overview as? Result2.Failure ?: balanceResult
    }

    /**
     * A new telemetry object is started for each purchase call, before any availability check.
     */
    override suspend fun purchaseMembership(planCode: String): Result2<PurchaseResult> =
        purchaseMembershipPlan(planCode, telemetryFor(PlanType.MEMBERSHIP, planCode))

    override suspend fun purchaseCredits(planCode: String): Result2<PurchaseResult> =
        purchaseCreditsInternal(planCode, telemetryFor(PlanType.CREDITS, planCode))

    /**
     * Finds the store's owned purchases and refreshes the account. Owned subscriptions count as
     * restored only when the account refresh succeeds; otherwise they stay syncing and ask for a
     * later account refresh.
     */
    override suspend fun restoreFromStore(): Result2<SyncState> {
        // A store query failure is returned as it is, without touching the account.
        val owned =
            when (val result = inAppPurchase.queryPurchases()) {
                is Result2.Failure -> return result
                is Result2.Success -> result.value
            }
        // With nothing owned, the account is not refreshed at all.
        if (owned.isEmpty()) return Result2.Success(SyncState.EmptyState)
        val subscriptions =
            owned.count {
                // A purchase counts as a subscription by category or by a product type of "SUBS"
                // in any case, so "subs" counts too.
                it.category == PlanType.MEMBERSHIP || it.productType.equals("SUBS", ignoreCase = true)
            }
        // With 3 owned purchases of which 1 is a subscription, a successful refresh gives
        // RestoredState(1), and a failed one gives SyncingState(1, 3, true), so credits purchases
        // are retained as well.
        return when (refreshEntitlement()) {
            is Result2.Success -> Result2.Success(SyncState.RestoredState(subscriptions))
            is Result2.Failure ->
                Result2.Success(
                    SyncState.SyncingState(
                        subscriptionCount = subscriptions,
                        retainedTransactionCount = owned.size,
                        requiresAccountRefresh = true,
                    ),
                )
        }
    }

    /**
     * Delegates to the daily grant, so acknowledging and claiming are the same call here.
     */
    override suspend fun acknowledgePurchases(): Result2<DailyCreditsGrant> = claimDailyCredits()

    // A granted bonus changes the balance, so both balance and overview are refreshed after it.
    override suspend fun claimDailyCredits(): Result2<DailyCreditsGrant> {
        val grant = withSessionRefresh { creditsApi.grantDailyCredits() }
        // Balance and overview are refreshed only when the grant reports granted; their results
        // are ignored and the grant is returned even if they fail.
        if (grant is Result2.Success && grant.value.granted) {
            refreshBalance()
            refreshCreditsOverview()
        }
        return grant
    }

    /**
     * Page and size go to the API unchanged, with the same single unauthorized retry.
     */
    override suspend fun loadHistory(
        creditType: CreditType,
        page: Int,
        size: Int,
    ): Result2<List<CreditsRecord>> = withSessionRefresh { creditsApi.fetchCreditRecords(creditType, page, size) }

    // The store flow here has no per-category block; channels that have one override this.
    override fun addUnfinishedCategory(category: PlanType) = Unit

    /**
     * By default a membership purchase is the store flow with the category fixed.
     */
    protected open suspend fun purchaseMembershipPlan(
        planCode: String,
        telemetry: PurchaseTelemetry,
    ): Result2<PurchaseResult> = purchaseFromStore(planCode, PlanType.MEMBERSHIP, telemetry)

    protected open suspend fun purchaseCreditsInternal(
        planCode: String,
        telemetry: PurchaseTelemetry,
    ): Result2<PurchaseResult> = purchaseFromStore(planCode, PlanType.CREDITS, telemetry)

    /**
     * The store catalog: free plans as served; a paid plan only when it names a store product
     * the store knows.
     */
    protected open suspend fun loadCatalog(inAppPurchases: List<InAppPurchasePlan>): Result2<BillingCatalog> {
        // Plans whose category maps to null are dropped before anything else.
        val plans = inAppPurchases.mapNotNull { it.toBillingPlan() }
        val paid = plans.filterNot(BillingPlan::isFree)
        // Blank ids are skipped and duplicates removed, so two plans sharing one product cause a
        // single id in the store query.
        val productIds = paid.mapNotNull { it.storeProductId?.takeIf(String::isNotBlank) }.distinct()
        val products: List<ProductInfo> =
            if (productIds.isEmpty()) {
                // With no paid product ids the store is not queried, and the catalog holds only
                // free plans.
                emptyList()
            } else {
                // A store failure fails the whole catalog; no partial catalog is returned.
                when (val result = inAppPurchase.queryProducts(productIds)) {
                    is Result2.Failure -> return result
                    is Result2.Success -> result.value
                }
            }
        val known = products.mapTo(mutableSetOf(), ProductInfo::productId)
        // A free plan is always kept; a paid plan with a blank or unknown product id is dropped,
        // because null or blank is never in the set.
        val usable = plans.filter { it.isFree || it.storeProductId in known }
        // Each list keeps the server's order within its category.
        return Result2.Success(
            BillingCatalog(
                membershipPlans = usable.filter { it.category == PlanType.MEMBERSHIP },
                creditsPlans = usable.filter { it.category == PlanType.CREDITS },
            ),
        )
    }

    /** Runs [block] and, when the session has expired, refreshes it and runs [block] once more. */
    protected suspend fun <T> withSessionRefresh(block: suspend () -> Result2<T>): Result2<T> {
        val first = block()
        // Because of the short-circuit, the probe is asked only after an unauthorized failure, and
        // at most one retry happens.
        if (first is Result2.Failure && first.error is AppError.UnauthorizedError && sessionRefresher.isPlaybackReady()) {
            // The second result is returned as it is, even when it fails again.
            return block()
        }
        return first
    }

    /** Null when [category] can be bought; otherwise the failure to return. */
    protected fun purchaseAvailability(category: PlanType): Result2.Failure? =
        when (val availability = availabilityFor(category)) {
            is PurchaseAvailability.Available -> null
            is PurchaseAvailability.UnavailableFallback ->
                Result2.Failure(AppError.ApiBusiness("billing.purchase_unavailable", availability.message))
        }

    /**
     * Same availability as purchaseAvailability, expressed as a status that carries the reason as
     * well as the message.
     */
    protected fun purchaseStatus(category: PlanType): GooglePurchaseStatus =
        when (val availability = availabilityFor(category)) {
            is PurchaseAvailability.Available -> GooglePurchaseStatus.Available
            is PurchaseAvailability.UnavailableFallback ->
                GooglePurchaseStatus.Unavailable(availability.reason, availability.message)
        }

    /**
     * The action telemetry reports: a credits pack, a new subscription, or a change of the current
     * one. A store [action] of CHANGE_SUBSCRIPTION always counts as a change.
     */
    protected fun telemetryInAppPurchaseAction(
        category: PlanType,
        action: String? = null,
    ): String =
        when (category) {
            // Credits always report as a pack purchase, whatever the action.
            PlanType.CREDITS -> "credits_purchase"
            // With a null action the current plan decides: a non-blank plan code gives
            // "subscription_change". Any non-null action other than CHANGE_SUBSCRIPTION gives
            // "subscription_new", even with a current plan.
            PlanType.MEMBERSHIP ->
                if (action == "CHANGE_SUBSCRIPTION" ||
                    (action == null && !membership.value?.currentPlanCode.isNullOrBlank())
                ) {
                    "subscription_change"
                } else {
                    "subscription_new"
                }
        }

    protected fun logPurchaseResult(
        orderNo: String,
        planCode: String,
        category: PlanType,
        action: String,
    ) {
        // Logged once the order number is known, after the store has paid.
        logger.info(TAG, "purchase_order_created flavor=$flavor orderNo=$orderNo planCode=$planCode category=$category action=$action")
    }

    protected fun logPurchaseAttempt(
        orderNo: String,
        planCode: String,
        category: PlanType,
        action: String,
    ) {
        // Logged before the store sheet opens; the store flow passes an empty order number here.
        logger.info(TAG, "purchase_attempt flavor=$flavor orderNo=$orderNo planCode=$planCode category=$category action=$action")
    }

    /** Refreshes membership and balance; the first failure is returned after both ran. */
    protected suspend fun refreshEntitlement(): Result2<Unit> {
        // Both refreshes run; a membership failure is returned in preference to the balance
        // result.
        val member = refreshMembership()
        val balanceResult = refreshBalance()
        return member as? Result2.Failure ?: balanceResult
    }

    private suspend fun refreshMembership(): Result2<Unit> =
        when (val result = withSessionRefresh { memberApi.getMemberOverview() }) {
            is Result2.Failure -> result
            is Result2.Success -> {
                // The membership is replaced only on success; a failure keeps the last value.
                _membership.value = result.value
                Result2.Success(Unit)
            }
        }

    private suspend fun refreshBalance(): Result2<Unit> =
        when (val result = withSessionRefresh { creditsApi.queryCredits() }) {
            is Result2.Failure -> result
            is Result2.Success -> {
                // The raw credit count from the server is wrapped and published.
                val updated = Balance(result.value)
                _balance.value = updated
                // Persisted so that the next repository starts from this value.
                balanceCache.saveBalance(updated)
                Result2.Success(Unit)
            }
        }

    private suspend fun refreshCreditsOverview(): Result2<Unit> =
        when (val result = withSessionRefresh { creditsApi.fetchCreditsOverview() }) {
            is Result2.Failure -> result
            is Result2.Success -> {
                _creditsOverview.value = result.value
                Result2.Success(Unit)
            }
        }

    /**
     * The store flow: the plan must be in the loaded catalog with a store product. The store's
     * receipt is finished, then the account is refreshed; the server grants the plan, so a
     * purchase the refresh does not show yet is reported as still syncing.
     */
    private suspend fun purchaseFromStore(
        planCode: String,
        category: PlanType,
        telemetry: PurchaseTelemetry,
    ): Result2<PurchaseResult> {
        // Unavailable categories fail before the catalog is checked, with no status change and no
        // telemetry finish.
        purchaseAvailability(category)?.let { return it }
        // Both code and category must match, so a code that exists only in the other category is
        // rejected.
        val plan =
            (catalog.membershipPlans + catalog.creditsPlans).find { it.planCode == planCode && it.category == category }
                ?: return Result2.Failure(AppError.ApiBusiness("billing.plan_unavailable", "Plan is not in the current catalog"))
        if (plan.isFree) {
            return Result2.Failure(AppError.ApiBusiness("billing.free_plan", "Free plans cannot be purchased"))
        }
        // A blank product id is rejected just as a missing one is.
        val productId =
            plan.storeProductId?.takeIf(String::isNotBlank)
                ?: return Result2.Failure(AppError.ApiBusiness("billing.product_unavailable", "Store product is unavailable"))
        // Taken from the membership before paying, so change versus new reflects the state before
        // the purchase.
        val action = telemetryInAppPurchaseAction(category)
        // The finally resets the status to IDLE on every return and on any exception thrown after
        // this point.
        try {
            _purchaseStatus.value = PurchaseFlowState.PRESENTING_STORE
            // Snapshot of the remaining credits, used after the refresh to check a credits
            // purchase.
            val creditsBefore = balance.value?.remaining
            logPurchaseAttempt("", planCode, category, action)
            val receipt =
                when (val payResult = inAppPurchase.pay(PurchaseOrder(planCode, productId, capabilities.channel, "", planCode))) {
                    // A cancellation is a success with no telemetry finish; the finally still
                    // resets the status.
                    PayResult.PayCancelled -> return Result2.Success(PurchaseResult.Cancelled)
                    is PayResult.PayFailed -> {
                        telemetry.finish("FAILED")
                        return Result2.Failure(AppError.ApiBusiness(payResult.code, payResult.message))
                    }
                    is PayResult.PaySucceeded -> payResult.receipt
                }
            telemetry.paymentReturned()
            // Prefers the store's order id, then its transaction id, then the plan code.
            val orderNo = receipt.orderId ?: receipt.transactionId ?: planCode
            telemetry.orderCreated(orderNo)
            logPurchaseResult(orderNo, planCode, category, action)
            _purchaseStatus.value = PurchaseFlowState.CONFIRMING_SERVER
            // If the acknowledgement fails, the pending callback runs, PENDING is recorded and a
            // failure is returned; the account is not refreshed.
            if (inAppPurchase.acknowledgePurchase(receipt) is Result2.Failure) {
                onAppleConfirmationPending()
                telemetry.finish("PENDING")
                return Result2.Failure(
                    AppError.ApiBusiness("billing.confirmation_pending", "Store purchase confirmation is pending"),
                )
            }
            _purchaseStatus.value = PurchaseFlowState.REFRESHING_ENTITLEMENT
            // A failed refresh is not returned as a failure; it only sets the syncing flag below.
            val refresh = refreshEntitlement()
            val applied =
                when (category) {
                    // A membership counts as applied only when the current plan code equals the
                    // purchased one.
                    PlanType.MEMBERSHIP -> membership.value?.currentPlanCode == planCode
                    PlanType.CREDITS -> {
                        val creditsAfter = balance.value?.remaining
                        // Before 100 and after 150 is applied; after 100 is not; a null before
                        // with any non-null after is applied; a null after never is.
                        creditsAfter != null && (creditsBefore == null || creditsAfter > creditsBefore)
                    }
                }
            // PAID is recorded even when the grant does not show yet.
            telemetry.finish("PAID")
            val confirmation =
                PurchaseConfirmation(
                    channel = capabilities.channel,
                    planCode = planCode,
                    orderId = orderNo,
                    transactionId = receipt.transactionId,
                    productType = receipt.productType,
                )
            // The flag is true when the refresh failed or the grant is not visible; for example, a
            // successful refresh with an unchanged balance still gives true.
            return Result2.Success(PurchaseResult.Completed(confirmation, refresh is Result2.Failure || !applied))
        } finally {
            _purchaseStatus.value = PurchaseFlowState.IDLE
        }
    }

    /**
     * Each purchase call gets its own telemetry object, scoped to its category and plan code.
     */
    private fun telemetryFor(
        category: PlanType,
        planCode: String,
    ): PurchaseTelemetry = purchaseTransaction?.start(category, planCode) ?: LoggingTelemetry(category, planCode)

    /** The telemetry used when no [PurchaseTransaction] is given: each step goes to the log. */
    private inner class LoggingTelemetry(
        private val category: PlanType,
        private val planCode: String,
    ) : PurchaseTelemetry {
        // Every step is written as one info line tagged with the category and plan code.
        override fun orderCreated(orderNo: String) {
            logger.info(TAG, "purchase_telemetry step=order_created category=$category planCode=$planCode orderNo=$orderNo")
        }

        override fun paymentReturned() {
            logger.info(TAG, "purchase_telemetry step=payment_returned category=$category planCode=$planCode")
        }

        override fun orderStatus(
            status: String,
            orderNo: String,
        ) {
            logger.info(TAG, "purchase_telemetry step=order_status category=$category planCode=$planCode orderNo=$orderNo status=$status")
        }

        override fun finish(result: String) {
            logger.info(TAG, "purchase_telemetry step=finish category=$category planCode=$planCode result=$result")
        }
    }

    private companion object {
        const val TAG = "BillingRepository"
    }
}

/**
 * The catalog form of a served plan (tier and features from its ext info); null when its category
 * is neither membership nor credits. The store product fields come from the channel product and
 * base plan.
 */
internal fun InAppPurchasePlan.toBillingPlan(): BillingPlan? {
    // When productType gives null the function returns null, and loadCatalog drops the plan.
    val category = productType(this) ?: return null
    // The mapper's model is kept, with its category and store fields overwritten from the served
    // plan.
    return PurchaseMapper.toPurchaseModel(this).copy(
        category = category,
        storeProductId = channelProductId,
        storeBasePlanId = channelBasePlanId,
        storeProductType = billingType(this),
    )
}
