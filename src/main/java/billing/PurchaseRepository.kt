/*
 * Extends BillingRepository to load in-app purchase plans, grant daily credits and run purchases,
 * branching on capabilities.channel. Apple IAP goes to the base class. Google Play runs
 * purchaseWithLock, then startPurchase: server eligibility checks, a stored purchase context, the
 * store sheet, then confirmWithRetry. Other channels create a server order, pay through its URL
 * and poll its status in pollPurchaseStatus. The Google path shares a Mutex and in-memory category
 * sets that refuse new purchases until a confirmation succeeds, and moves _purchaseStatus through
 * flow states. Both purchase paths end by refreshing entitlement and checking whether membership
 * or balance shows the change.
 */
package billing

import app.billing2.DailyCreditsGrant
import app.billing2.InAppPurchasePlan
import app.billing.BillingImpl
import app.billing.PayResult
import app.billing.PurchaseResult
import app.billing2.BillingPlan
import app.billing2.GooglePlayPurchaseSpec
import app.billing2.GooglePurchaseConfirmation
import app.billing2.GooglePurchaseStatus
import app.billing2.InAppPurchaseCapabilities
import app.billing2.InAppPurchaseOrderStatus
import app.billing2.PlanType
import app.billing2.ProductInfo
import app.billing2.PurchaseChannel
import app.billing2.PurchaseConfirmation
import app.billing2.PurchaseFlowState
import app.billing2.PurchaseOrder
import app.billing2.StoreProductQuery
import app.share.result.AppError
import app.share.result.Result2
import app.network3.LogRedactor
import app.network3.MessageSanitizer
import app.network3.HashUtils
import clock.AppClock
import clock.SystemAppClock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import app.logging.BillingLoggers
import app.logging.Logger
import java.util.Locale

/** 应用内购买：目录 → 提交支付凭证 → 轮询确认。 */
class PurchaseRepository(
    private val inAppPurchaseApi: InAppPurchaseApi,
    creditsApi: CreditsApi,
    memberApi: MemberApi,
    inAppPurchase: BillingImpl,
    sessionRefresher: PlaybackReadyProbe,
    balanceCache: BalanceStorage,
    capabilities: InAppPurchaseCapabilities,
    flavor: String = "unknown",
    logger: Logger = BillingLoggers.default(),
    purchaseTransaction: PurchaseTransaction? = null,
    private val scope: CoroutineScopes? = null,
    private val purchaseContext: GooglePurchaseContextStore? = null,
    private val googlePurchaseUserId: () -> String? = { null },
    appClock: AppClock = SystemAppClock,
    confirmRetryDelaysMs: List<Long> = listOf(0L, 2_000L, 10_000L),
    private val maxConfirmAttempts: Int = 6,
    private val confirmRetryDelayMs: Long = 1500L,
    onAppleConfirmationPending: () -> Unit = {},
    private val onGoogleConfirmationPending: () -> Unit = {},
    private val api: () -> PurchaseApi? = { null },
    private val scopes: ApplicationScopes = ApplicationScopes,
    val planInfoApi: PlanInfoApi = PlanInfoApi.from(inAppPurchaseApi),
) : BillingRepository(
    inAppPurchaseApi = inAppPurchaseApi,
    creditsApi = creditsApi,
    memberApi = memberApi,
    inAppPurchase = inAppPurchase,
    sessionRefresher = sessionRefresher,
    balanceCache = balanceCache,
    capabilities = capabilities,
    flavor = flavor,
    logger = logger,
    purchaseTransaction = purchaseTransaction,
    appClock = appClock,
    confirmRetryDelaysMs = confirmRetryDelaysMs,
    onAppleConfirmationPending = onAppleConfirmationPending,
) {
    // The provider lambda is invoked on every call, so a PurchaseApi registered after construction
    // is still seen.
    private fun api(): PurchaseApi? = api.invoke()

    suspend fun fetchList(
        clientType: String,
        inAppPurchaseChannel: String,
        cfgType: String? = null,
    ): ApiState<List<InAppPurchasePlan>> {
        // Fails with IllegalStateException when no PurchaseApi is registered, unlike
        // grantDailyCreditsIfEligible, which falls back to a default grant.
        val provider = checkNotNull(api()) { "PurchaseApi not registered" }
        // The key combines cfgType and channel: cfgType null with channel GOOGLE gives
        // PURCHASE_LIST + "_GOOGLE". The result then keeps only the first plan for each (channel
        // product, base plan) pair, in first-seen order, with a null product id counted as empty.
        return scopes.call(CacheKeys.PURCHASE_LIST + cfgType.orEmpty() + "_" + inAppPurchaseChannel) {
            provider.fetchList(clientType, inAppPurchaseChannel, cfgType)
        }.map { plans -> plans.distinctByChannelPlan() }
    }

    suspend fun fetchByCodes(
        clientType: String,
        planCodes: List<String>,
    ): ApiState<List<InAppPurchasePlan>> {
        val provider = checkNotNull(api()) { "PurchaseApi not registered" }
        // Codes are joined in the given order, so [a, b] and [b, a] produce different keys.
        return scopes.call(CacheKeys.PURCHASE_INFO + planCodes.joinToString(",")) {
            provider.fetchByCodes(clientType, planCodes)
        }
    }

    suspend fun fetchByCode(
        planCode: String,
    ): ApiState<InAppPurchasePlan?> = scopes.call(CacheKeys.PURCHASE_INFO + planCode) {
        // Goes through planInfoApi rather than the registered PurchaseApi, so it works when api()
        // returns null.
        planInfoApi.fetchByCode(planCode)
    }

    // Throws only on cancellation: no provider, null data, or any other failure yields a default grant.
    suspend fun grantDailyCreditsIfEligible(clientType: String): DailyCreditsGrant {
        val provider = api() ?: return run {
            logger.warn("PurchaseRepository", "grantDailyCreditsIfEligible: api not registered (clientType=$clientType)")
            DailyCreditsGrant()
        }
        return try {
            provider.grantDailyCreditsIfEligible(clientType = clientType).data?.toDomain() ?: DailyCreditsGrant()
        } catch (e: CancellationException) {
            // Rethrown ahead of the Throwable catch below so coroutine cancellation still
            // propagates.
            throw e
        } catch (t: Throwable) {
            logger.error("PurchaseRepository", "grantDailyCreditsIfEligible failed (clientType=$clientType): ${t.message}", t)
            DailyCreditsGrant()
        }
    }

    // Keeps one plan per (channel product, base plan) pair.
    private fun List<InAppPurchasePlan>.distinctByChannelPlan(): List<InAppPurchasePlan> =
        groupingBy { (it.channelProductId ?: "") to it.channelBasePlanId }
            .reduce { _, first, _ -> first }
            .values
            .toList()

    // Taken with tryLock in purchaseWithLock, so a second Google Play purchase is refused at once
    // rather than queued.
    private val googleMutex = Mutex()
    // startPurchase refuses a membership purchase while MEMBERSHIP is in this set; the category is
    // removed after a successful server confirmation.
    private val confirmedGoogleOrdersByUser = mutableSetOf<PlanType>()
    // Holds strings that startPurchase compares with a credits plan's store product id; that
    // product id is removed after a successful confirmation.
    private val confirmedGooglePurchaseTokens = mutableSetOf<String>()
    // Categories with a bound but unconfirmed Google purchase; while a category is present,
    // startPurchase refuses it with billing.unfinished_purchase.
    private val unfinishedCategories = mutableSetOf<PlanType>()

    // Only startPurchase reads this set, so the mark blocks Google Play purchases in the category
    // and is lifted only by a successful confirmation there.
    override fun addUnfinishedCategory(category: PlanType) {
        unfinishedCategories.add(category)
    }

    override suspend fun purchaseMembershipPlan(
        planCode: String,
        telemetry: BillingRepository.PurchaseTelemetry,
    ): Result2<PurchaseResult> {
        // Any non-null result from purchaseAvailability is returned before channel routing, so it
        // applies to every channel.
        purchaseAvailability(PlanType.MEMBERSHIP)?.let { return it }
        if (capabilities.channel == PurchaseChannel.AppleIap) return super.purchaseMembershipPlan(planCode, telemetry)
        if (capabilities.channel == PurchaseChannel.GooglePlay) return purchaseWithLock(planCode, PlanType.MEMBERSHIP, telemetry)

        // A null or blank current plan means a new subscription; any other plan code means an
        // upgrade, e.g. currentPlanCode "" creates and "basic" upgrades.
        val buy =
            if (membership.value?.currentPlanCode.isNullOrBlank()) {
                withSessionRefresh { inAppPurchaseApi.createSubscription(planCode) }
            } else {
                withSessionRefresh { inAppPurchaseApi.upgradeSubscription(planCode) }
            }

        return when (buy) {
            is Result2.Failure -> buy

            is Result2.Success -> {
                // Reported before payment, so the server order number is recorded even if the user
                // then cancels.
                telemetry.orderCreated(buy.value.inAppPurchaseNo)

                val action = telemetryInAppPurchaseAction(PlanType.MEMBERSHIP)

                logPurchaseResult(
                    buy.value.inAppPurchaseNo,
                    planCode,
                    PlanType.MEMBERSHIP,
                    action,
                )

                pollPurchaseStatus(
                    buy.value.inAppPurchaseNo,
                    planCode,
                    PlanType.MEMBERSHIP,
                    buy.value.appPaymentUrl,
                    action,
                    telemetry,
                )
            }
        }
    }

    override suspend fun purchaseCreditsInternal(
        planCode: String,
        telemetry: BillingRepository.PurchaseTelemetry,
    ): Result2<PurchaseResult> {
        // Same routing as purchaseMembershipPlan; on the server-order channel, credits always use
        // createAppPayment, with no upgrade branch.
        purchaseAvailability(PlanType.CREDITS)?.let { return it }
        if (capabilities.channel == PurchaseChannel.AppleIap) return super.purchaseCreditsInternal(planCode, telemetry)
        if (capabilities.channel == PurchaseChannel.GooglePlay) return purchaseWithLock(planCode, PlanType.CREDITS, telemetry)

        return when (val buy = withSessionRefresh { inAppPurchaseApi.createAppPayment(planCode) }) {
            is Result2.Failure -> buy

            is Result2.Success -> {
                telemetry.orderCreated(buy.value.inAppPurchaseNo)

                val action = telemetryInAppPurchaseAction(PlanType.CREDITS)

                logPurchaseResult(
                    buy.value.inAppPurchaseNo,
                    planCode,
                    PlanType.CREDITS,
                    action,
                )

                pollPurchaseStatus(
                    buy.value.inAppPurchaseNo,
                    planCode,
                    PlanType.CREDITS,
                    buy.value.appPaymentUrl,
                    action,
                    telemetry,
                )
            }
        }
    }

    override suspend fun loadCatalog(inAppPurchases: List<InAppPurchasePlan>): Result2<BillingCatalog> {
        return when (capabilities.channel) {
            PurchaseChannel.AppleIap -> super.loadCatalog(inAppPurchases)
            PurchaseChannel.GooglePlay -> loadGoogleCatalog(inAppPurchases)
            // No store lookup here: plans that toBillingPlan cannot convert are dropped, and the
            // rest are split by category.
            PurchaseChannel.Alipay -> {
                val membershipPlans = inAppPurchases.mapNotNull { it.toBillingPlan() }
                val membership = membershipPlans.filter { it.category == PlanType.MEMBERSHIP }
                val credits = membershipPlans.filter { it.category == PlanType.CREDITS }
                Result2.Success(BillingCatalog(membershipPlans = membership, creditsPlans = credits))
            }
        }
    }

    private suspend fun loadGoogleCatalog(inAppPurchases: List<InAppPurchasePlan>): Result2<BillingCatalog> {
        // The channel name is matched ignoring case, so "google" also passes; plans of other
        // channels are dropped.
        val googlePlans = inAppPurchases.filter { it.inAppPurchaseChannel.equals("GOOGLE", ignoreCase = true) }
        // Free plans need no store product, so they bypass dedup and the store query and are
        // always flagged isFree in the result.
        val freeSubscriptions = googlePlans.filter { it.isFree }.mapNotNull { it.toBillingPlan()?.copy(isFree = true) }
        val paidPlans = googlePlans.filterNot { it.isFree }
        // Counts paid plans that have a billing type per (product id, base plan) key; a key seen
        // twice or more is a duplicate. Example: two plans on (p1, b1) and one on (p1, b2) make
        // only (p1, b1) a duplicate.
        val duplicates =
            paidPlans
                .filter { billingType(it) != null }
                .groupingBy { it.channelProductId.orEmpty() to it.channelBasePlanId }
                .eachCount()
                .filter { it.value > 1 }
                .keys
        duplicates.forEach { (productId, basePlanId) ->
            logger.warn(
                "BillingRepository",
                "catalog_duplicate_google_product productId=$productId basePlanId=${basePlanId.orEmpty()}",
            )
        }
        // Every plan on a duplicate key is removed, not just the extras, so (p1, b1) above loses
        // both plans while (p1, b2) stays.
        val planBillingPlans = paidPlans.filterNot { (it.channelProductId.orEmpty() to it.channelBasePlanId) in duplicates }
        // Store products are queried per category; failed queries are skipped.
        val products =
            buildList {
                // One queryProducts call per category, sent only when that category has at least
                // one plan with both a product id and a billing type.
                for (category in PlanType.entries) {
                    val queries =
                        planBillingPlans
                            .filter { productType(it) == category }
                            .mapNotNull { plan ->
                                val id = plan.channelProductId
                                val billingType = billingType(plan)
                                if (id == null || billingType == null) {
                                    null
                                } else {
                                    StoreProductQuery(productId = id, productType = billingType)
                                }
                            }
                            .distinct()
                    if (queries.isNotEmpty()) {
                        when (val result = inAppPurchase.queryProducts(queries.map(StoreProductQuery::productId))) {
                            is Result2.Failure -> Unit
                            is Result2.Success -> addAll(result.value)
                        }
                    }
                }
            }
        // A plan stays only if it has a billing type and exactly one store product with its id; no
        // match, or several (e.g. the same product returned for two categories), drops it.
        val productAwareBillingPlans = planBillingPlans.mapNotNull { plan ->
            val billingType = billingType(plan) ?: return@mapNotNull null
            products.singleOrNull { it.matchesPlan(plan, billingType) }?.let { plan.withStoreProduct(it) }
        }
        // Free plans come first, then store-backed plans, each in input order.
        val billingSourcePlans = freeSubscriptions + productAwareBillingPlans
        val membershipSource = billingSourcePlans.filter { it.category == PlanType.MEMBERSHIP }
        val creditSource = billingSourcePlans.filter { it.category == PlanType.CREDITS }
        // The last two arguments are the per-category unavailability reasons, null when the
        // category is usable.
        return Result2.Success(
            BillingCatalog(
                membershipSource,
                creditSource,
                productsUnavailableReason(PlanType.MEMBERSHIP, paidPlans, membershipSource),
                productsUnavailableReason(PlanType.CREDITS, paidPlans, creditSource),
            ),
        )
    }

    // Reports STORE_PRODUCTS_UNAVAILABLE only if the category's purchase status is Unavailable,
    // serverPlans holds at least one plan of that category, and every remaining plan is free.
    // all() is true on an empty list, so paid credits plans with no store products and no free
    // credits plan, together with an Unavailable status, give the reason.
    private fun productsUnavailableReason(
        category: PlanType,
        serverPlans: List<InAppPurchasePlan>,
        actionablePlans: List<BillingPlan>,
    ): BillingCatalogFailure? =
        if (purchaseStatus(category) is GooglePurchaseStatus.Unavailable &&
            serverPlans.any { productType(it) == category } &&
            actionablePlans.all(BillingPlan::isFree)
        ) {
            BillingCatalogFailure(BillingCatalogFailureReason.STORE_PRODUCTS_UNAVAILABLE)
        } else {
            null
        }

    private suspend fun pollPurchaseStatus(
        orderNo: String,
        planCode: String,
        category: PlanType,
        appPaymentUrl: String,
        action: String,
        telemetry: BillingRepository.PurchaseTelemetry,
    ): Result2<PurchaseResult> {
        // Checked before paying, so no payment is started for an order without a URL.
        if (appPaymentUrl.isBlank()) {
            return Result2.Failure(AppError.ApiBusiness("pay.empty_order", "appPaymentUrl is blank"))
        }
        // Balance snapshot taken before payment and compared after the refresh to decide whether
        // credits arrived.
        val creditsBefore = balance.value?.remaining
        logPurchaseAttempt(orderNo, planCode, category, action)
        // Cancellation returns a success with Cancelled and does not finish telemetry; only a
        // failed payment records FAILED.
        val receipt =
            when (val payResult = inAppPurchase.pay(PurchaseOrder(orderNo, planCode, capabilities.channel, appPaymentUrl))) {
                is PayResult.PayCancelled -> return Result2.Success(PurchaseResult.Cancelled)
                is PayResult.PayFailed -> {
                    telemetry.finish("FAILED")
                    return Result2.Failure(AppError.ApiBusiness(payResult.code, payResult.message))
                }
                is PayResult.PaySucceeded -> payResult.receipt
            }
        telemetry.paymentReturned()
        var lastStatus: InAppPurchaseOrderStatus? = null
        // Up to maxConfirmAttempts status queries; failed queries are ignored and retried, and the
        // latest successful status is remembered in lastStatus.
        for (attempt in 0 until maxConfirmAttempts) {
            when (val status = withSessionRefresh { inAppPurchaseApi.getOrderStatus(orderNo) }) {
                is Result2.Success -> {
                    lastStatus = status.value
                    // A terminal non-paid state returns before the receipt is acknowledged; only a
                    // terminal success acknowledges, refreshes and builds the confirmation.
                    if (status.value.isTerminal) {
                        telemetry.orderStatus(paymentStatus(status.value), status.value.inAppPurchaseNo)
                        if (!status.value.isSuccess) {
                            return Result2.Failure(
                                AppError.ApiBusiness("payment.order_not_paid", "Payment reached a non-paid terminal state"),
                            )
                        }
                        // If acknowledging fails, that failure is returned and entitlement is not
                        // refreshed.
                        when (val finished = inAppPurchase.acknowledgePurchase(receipt)) {
                            is Result2.Failure -> return finished
                            is Result2.Success -> Unit
                        }
                        val refresh = refreshEntitlement()
                        // The purchase counts as applied once the refreshed state reflects it.
                        val applied =
                            when (category) {
                                PlanType.MEMBERSHIP -> membership.value?.currentPlanCode == planCode
                                PlanType.CREDITS -> {
                                    val creditsAfter = balance.value?.remaining
                                    // Applied when a balance is known afterwards and it rose or
                                    // was unknown before: 100 to 150 is applied, 100 to 100 is
                                    // not, and unknown to 0 is.
                                    creditsAfter != null && (creditsBefore == null || creditsAfter > creditsBefore)
                                }
                            }
                        val tradeNo = status.value.channelInAppPurchaseNo.takeIf { it.isNotBlank() }
                        val confirmation = PurchaseConfirmation(capabilities.channel, planCode, status.value.inAppPurchaseNo, tradeNo)
                        // Completed is returned either way; its second argument is true when the
                        // refresh failed or the change is not yet visible.
                        return Result2.Success(PurchaseResult.Completed(confirmation, refresh is Result2.Failure || !applied))
                    }
                }
                is Result2.Failure -> Unit
            }
            // No wait after the last attempt: the defaults of 6 attempts and 1500 ms give at most
            // 5 waits, 7.5 s in total.
            if (attempt < maxConfirmAttempts - 1) delay(confirmRetryDelayMs)
        }
        // At least one status query succeeded but none was terminal, so the order is reported as
        // Pending rather than failed.
        if (lastStatus != null) {
            return Result2.Success(PurchaseResult.Pending)
        }
        // Reached when every query failed, or when maxConfirmAttempts is 0 and none ran.
        return Result2.Failure(
            AppError.UnknownError("\u67e5\u5355\u8d85\u65f6\uff0c\u672a\u51fa\u7ec8\u6001\uff08\u5f02\u6b65\u901a\u77e5\u53ef\u80fd\u7a0d\u540e\u5230\u8d26\uff09"),
        )
    }

    private suspend fun purchaseWithLock(
        planCode: String,
        category: PlanType,
        telemetry: BillingRepository.PurchaseTelemetry,
    ): Result2<PurchaseResult> {
        // tryLock does not suspend; a held lock means another Google purchase is running, and this
        // call fails immediately.
        if (!googleMutex.tryLock()) {
            return Result2.Failure(
                AppError.ApiBusiness("billing.purchase_in_progress", "Another Google Play purchase is in progress"),
            )
        }
        try {
            return startPurchase(planCode, category, telemetry)
        } finally {
            _purchaseStatus.value = PurchaseFlowState.IDLE
            googleMutex.unlock()
        }
    }

    private suspend fun startPurchase(
        planCode: String,
        category: PlanType,
        telemetry: BillingRepository.PurchaseTelemetry,
    ): Result2<PurchaseResult> {
        // The status then moves through PRESENTING_STORE, CONFIRMING_SERVER and
        // REFRESHING_ENTITLEMENT; purchaseWithLock resets it to IDLE.
        _purchaseStatus.value = PurchaseFlowState.CHECKING_ELIGIBILITY
        val store = scope ?: return failure2("billing.google_api_unavailable", "Google payment API unavailable")
        val context = purchaseContext
            ?: return failure2("billing.purchase_context_unavailable", "Purchase context is unavailable")
        // The user id is trimmed and an empty result is treated as missing, so "  " fails like
        // null.
        val userId = googlePurchaseUserId()?.trim()?.ifEmpty { null }
            ?: return failure2("billing.purchase_context_unavailable", "Purchase account is unavailable")
        // The plan must be in the loaded catalog with the same code and category; a code listed
        // only under the other category is refused.
        val requested =
            (catalog.membershipPlans + catalog.creditsPlans).find {
                it.planCode == planCode && it.category == category
            } ?: return failure2("billing.plan_unavailable", "Plan is not in the current catalog")
        if (requested.isFree) {
            return failure2("billing.free_plan", "Free plans cannot be purchased")
        }
        val productId =
            requested.storeProductId?.takeIf(String::isNotBlank)
                ?: return failure2("billing.product_unavailable", "Store product is unavailable")
        // These local guards run before any store or server call, so an unfinished purchase blocks
        // a new one without network traffic.
        if (category in unfinishedCategories) {
            return failure2("billing.unfinished_purchase", "An unfinished purchase requires synchronization")
        }
        if ((category == PlanType.MEMBERSHIP && category in confirmedGoogleOrdersByUser) ||
            (category == PlanType.CREDITS && productId in confirmedGooglePurchaseTokens)
        ) {
            return failure2("billing.unfinished_purchase", "An unfinished purchase requires synchronization")
        }
        // The same toUpperTrimmed normalization is applied to check.productType below, so both are
        // compared in one form; a null result fails.
        val productType =
            requested
                .storeProductType
                ?.let(BillingStatusUtils::toUpperTrimmed)
                ?: return failure2("billing.product_unavailable", "Store product type is unavailable")
        // Owned purchases are queried only for a membership whose store type is SUBS; any other
        // combination sends an empty list and makes no store call.
        val subscription = category == PlanType.MEMBERSHIP && productType == "SUBS"
        val owned =
            when (val result = fetchIfEnabled(subscription)) {
                is Result2.Failure -> return result
                // The owned purchases' raw values are their purchase tokens.
                is Result2.Success -> result.value.map { it.rawValue }
            }
        // Server eligibility check for the plan, sent the owned purchase tokens gathered above.
        val check =
            when (val result = withSessionRefresh { store.checkPurchase(planCode, owned) }) {
                is Result2.Failure -> return result
                is Result2.Success -> result.value
            }
        // The old token and account id are logged only in redacted form.
        logger.info(
            "BillingRepository",
            "google_check_result planCode=$planCode purchasable=${check.purchasable} productId=${check.productId}" +
                " basePlan=${check.basePlanId} action=${check.purchaseAction} mode=${check.replacementMode}" +
                " oldToken=${LogRedactor.redact(check.oldPurchaseToken)} account=${LogRedactor.redact(check.obfuscatedAccountId)}",
        )
        if (!check.purchasable) {
            // A blank reason code becomes billing.not_purchasable; the server message is
            // sanitized, capped at 256 characters, and replaced by a default when blank.
            val code = check.reasonCode.orEmpty().ifBlank { "billing.not_purchasable" }
            val message = MessageSanitizer.sanitize(check.message).orEmpty().take(256)
            return failure2(code, message.ifBlank { "Google Play purchase is unavailable" })
        }
        val accountId = check.obfuscatedAccountId?.takeIf { it.isNotBlank() }
        // Trimmed and upper-cased with Locale.ROOT so the result does not depend on the device
        // locale, e.g. " new " becomes NEW.
        val action = check.purchaseAction?.trim()?.uppercase(Locale.ROOT)
        // Each echoed field must match the catalog plan, an account id must be present and the
        // action must be NEW or CHANGE_SUBSCRIPTION; any difference fails before anything is
        // stored.
        if (check.planCode != planCode ||
            check.productId != productId ||
            BillingStatusUtils.toUpperTrimmed(check.productType) != productType ||
            check.basePlanId != requested.storeBasePlanId ||
            accountId == null ||
            action !in SUPPORTED_GOOGLE_ACTIONS
        ) {
            return failure2("billing.eligibility_mismatch", "Google eligibility does not match catalog")
        }
        if (action == null) {
            return failure2("billing.eligibility_mismatch", "Google purchase action is missing")
        }
        val telemetryAction = telemetryInAppPurchaseAction(category, action)
        // A new purchase must carry neither an old token nor a replacement mode.
        if (action == "NEW") {
            if (!check.oldPurchaseToken.isNullOrBlank() || check.replacementMode != null) {
                return failure2("billing.eligibility_mismatch", "Google purchase action is invalid")
            }
        }
        // A subscription change needs a SUBS product, the old purchase token and a replacement
        // mode; missing any one of them fails.
        if (action == "CHANGE_SUBSCRIPTION") {
            if (productType != "SUBS") {
                return failure2("billing.eligibility_mismatch", "Google purchase action is invalid")
            }
            if (check.oldPurchaseToken.isNullOrBlank()) {
                return failure2("billing.eligibility_mismatch", "Google purchase action is invalid")
            }
            if (check.replacementMode.isNullOrBlank()) {
                return failure2("billing.eligibility_mismatch", "Google purchase action is invalid")
            }
        }
        // The server order number is optional and blank counts as missing; telemetry then gets an
        // empty string and the result log is skipped.
        val orderNo = check.inAppPurchaseNo?.takeIf { it.isNotBlank() }
        telemetry.orderCreated(orderNo.orEmpty())
        if (orderNo != null) {
            logPurchaseResult(orderNo, planCode, category, telemetryAction)
        }
        // The context is stored before the store UI is shown. If saving fails, the store is never
        // presented.
        // The context keeps only hashes of the old token and the account id.
        val saved =
            context.setActiveContext(
                GooglePurchaseContext(
                    userId,
                    planCode,
                    orderNo,
                    productId,
                    requested.storeBasePlanId,
                    productType,
                    action,
                    LogRedactor.normalize(check.oldPurchaseToken)?.let(HashUtils::sha256Hex),
                    check.replacementMode,
                    null,
                    appClock.now().toEpochMilliseconds(),
                    LogRedactor.normalize(accountId)?.let(HashUtils::sha256Hex),
                ),
            )
        if (!saved) {
            return failure2("billing.purchase_context_unavailable", "Purchase context could not be saved")
        }
        _purchaseStatus.value = PurchaseFlowState.PRESENTING_STORE
        logPurchaseAttempt(orderNo.orEmpty(), planCode, category, telemetryAction)
        // The order id falls back to planCode when the server gave no order number; accountId goes
        // both on the order and in the Google spec.
        val order =
            PurchaseOrder(
                orderNo ?: planCode,
                productId,
                PurchaseChannel.GooglePlay,
                accountId,
                planCode,
                GooglePlayPurchaseSpec(
                    productType,
                    requested.storeBasePlanId,
                    accountId,
                    action,
                    check.oldPurchaseToken,
                    check.replacementMode,
                ),
            )
        val receipt =
            when (val payResult = inAppPurchase.pay(order)) {
                // Cancel and failure clear the stored context so a later attempt starts without
                // it; only success keeps it for binding.
                PayResult.PayCancelled -> {
                    context.clearCurrent()
                    return Result2.Success(PurchaseResult.Cancelled)
                }
                is PayResult.PayFailed -> {
                    context.clearCurrent()
                    telemetry.finish("FAILED")
                    return failure2(payResult.code, payResult.message)
                }
                is PayResult.PaySucceeded -> payResult.receipt
            }
        telemetry.paymentReturned()
        // A receipt from another channel, with a blank token, or for a different product is
        // rejected. A Google Play receipt's raw value is its purchase token. The stored context stays, and the category is not marked unfinished.
        if (receipt.channel != PurchaseChannel.GooglePlay ||
            receipt.rawValue.isBlank() ||
            receipt.productId != productId
        ) {
            return failure2("billing.invalid_receipt", "Google purchase receipt is incomplete")
        }
        // The normalized token is hashed with SHA-256 for the context, while the raw receipt value
        // is what goes to the server.
        val purchaseToken =
            LogRedactor.normalize(receipt.rawValue)
                ?: return failure2("billing.invalid_receipt", "Google purchase token is invalid")
        // Binds the stored context to this token's hash; if none can be claimed, the purchase
        // fails before the category is marked unfinished.
        if (context.claimContext(HashUtils.sha256Hex(purchaseToken)) == null) {
            return failure2("billing.purchase_context_unavailable", "Purchase context could not be bound")
        }
        // From here until confirmation succeeds the category is unfinished: a failed or pending
        // confirmWithRetry returns with the mark still set, so later purchases in it are refused.
        unfinishedCategories.add(category)
        _purchaseStatus.value = PurchaseFlowState.CONFIRMING_SERVER
        val confirmation =
            when (val result = confirmWithRetry(store, planCode, orderNo, receipt.rawValue)) {
                is Result2.Failure -> return result
                is Result2.Success -> result.value
            }
        // Runs only after the server confirmed: the token hash is recorded on the context and all
        // three guards for this purchase are cleared.
        context.confirmToken(HashUtils.sha256Hex(purchaseToken), productType)
        unfinishedCategories.remove(category)
        confirmedGoogleOrdersByUser.remove(category)
        confirmedGooglePurchaseTokens.remove(productId)
        _purchaseStatus.value = PurchaseFlowState.REFRESHING_ENTITLEMENT
        // Balance is read after server confirmation but before refreshEntitlement, so the
        // comparison below measures what the refresh changed.
        val creditsBefore = balance.value?.remaining
        val refresh = refreshEntitlement()
        // The server's plan code is used unless blank; otherwise the requested code is used.
        val confirmedPlanCode = confirmation.planCode?.takeIf { it.isNotBlank() } ?: planCode
        val applied =
            when (category) {
                // A subscription change counts as applied without checking the current plan code.
                PlanType.MEMBERSHIP ->
                    action == "CHANGE_SUBSCRIPTION" || membership.value?.currentPlanCode == confirmedPlanCode
                PlanType.CREDITS -> {
                    val creditsAfter = balance.value?.remaining
                    creditsAfter != null && (creditsBefore == null || creditsAfter > creditsBefore)
                }
            }
        // Each field prefers the server confirmation and falls back to local data: its order
        // number, else the eligibility order number or empty; the Google order id when not blank,
        // else the receipt's transaction id.
        val purchaseConfirmation =
            PurchaseConfirmation(
                channel = PurchaseChannel.GooglePlay,
                planCode = confirmedPlanCode,
                orderId = confirmation.inAppPurchaseNo ?: orderNo.orEmpty(),
                transactionId = confirmation.googleOrderId.takeIf { it.isNotBlank() } ?: receipt.transactionId,
                productType = confirmation.productType.takeIf { it.isNotBlank() } ?: productType,
                purchaseAction = action,
                replacementMode = check.replacementMode,
                isStoreFinalized = true,
            )
        return Result2.Success(PurchaseResult.Completed(purchaseConfirmation, refresh is Result2.Failure || !applied))
    }

    // One attempt per entry of confirmRetryDelaysMs, each preceded by its delay when above 0; the
    // defaults 0, 2000 and 10000 mean three calls with at most 12 s of waiting. Success or a
    // non-transient failure returns at once. If every attempt fails transiently,
    // onGoogleConfirmationPending runs and billing.confirmation_pending is returned. An empty list
    // makes no call and goes straight to pending.
    private suspend fun confirmWithRetry(
        store: CoroutineScopes,
        planCode: String,
        orderNo: String?,
        purchaseToken: String,
    ): Result2<GooglePurchaseConfirmation> {
        // Only the redacted token is logged; a null redaction becomes an empty string.
        val redactedToken = LogRedactor.redact(purchaseToken) ?: ""
        confirmRetryDelaysMs.forEachIndexed { attempt, delayMs ->
            if (delayMs > 0L) delay(delayMs)

            when (val result = withSessionRefresh { store.confirmPurchase(planCode, orderNo, purchaseToken) }) {
                is Result2.Success -> return result

                is Result2.Failure -> {
                    if (!isTransient(result.error)) return result
                    // The logged attempt number is the next call's 1-based index: after index 0
                    // fails it logs attempt=2, and nothing is logged after the last entry.
                    if (attempt < confirmRetryDelaysMs.lastIndex) {
                        logger.warn(
                            "BillingRepository",
                            "google_confirm_retry flavor=$flavor token=$redactedToken attempt=${attempt + 2}" +
                                " errorCode=${(result.error as? AppError.Coded)?.code ?: result.error::class.simpleName}",
                        )
                    }
                }
            }
        }
        onGoogleConfirmationPending()
        return failure2("billing.confirmation_pending", "Google Play purchase confirmation is pending")
    }

    // Wraps a reason code and message as an ApiBusiness failure, the shape used for the Google
    // path's refusals.
    private fun failure2(
        reason: String,
        message: String,
    ): Result2.Failure = Result2.Failure(AppError.ApiBusiness(reason, message))

    // Disabled returns an empty success without touching the store; enabled returns whatever
    // queryPurchases gives, failure included.
    private suspend fun fetchIfEnabled(enabled: Boolean) =
        if (!enabled) {
            Result2.Success(emptyList())
        } else {
            inAppPurchase.queryPurchases()
        }

    private companion object {
        /**
         * Actions startPurchase accepts from the server; anything else, including a missing
         * action, fails as an eligibility mismatch.
         */
        private val SUPPORTED_GOOGLE_ACTIONS = setOf("NEW", "CHANGE_SUBSCRIPTION")
    }
}

// The store reports only the product id, so a product matches a plan by its channel product; the
// plan's billing type was already required by the caller.
private fun ProductInfo.matchesPlan(
    plan: InAppPurchasePlan,
    billingType: String,
): Boolean = billingType.isNotEmpty() && productId == plan.channelProductId

/**
 * Null when toBillingPlan cannot convert the plan; otherwise the plan's store product id is set
 * from the matched product.
 */
private fun InAppPurchasePlan.withStoreProduct(product: ProductInfo): BillingPlan? =
    toBillingPlan()?.copy(storeProductId = product.productId)
