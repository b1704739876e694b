/*
 * Holds Compose-observable billing state for the subscription hub and routes user actions to a
 * lazily created billing controller. Creating the controller starts two collectors on the given
 * scope: one copies each uiState emission into the fields, the other turns one-shot effects into
 * toasts. Account fields apply only after start(), and profile fields only while the trimmed
 * current user equals activeOwnerId, which a successful refresh or setOwner sets. Tabs track an
 * active and a previous category, so closing a credits panel opened over membership returns to
 * membership. dispose() cancels both collectors and passes any created controller to
 * controllerDisposer.
 */
package app.download

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.AppServices
import app.billing2.PlanType
import app.billing2.PurchaseAvailability
import app.billing2.PurchaseChannel
import app.billing2.PurchaseFlowState
import app.billing2.SubscriptionStatusClassifier
import app.errors.toStringResId
import app.resources.R
import app.share.result.ErrorCode
import app.share.result.Result2
import billing2.CreditsDetailActions
import billing2.CreditsEffect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The user-id supplier is called again at every check rather than cached, and the defaulted
 * parameters bind to AppServices and the system clock unless other functions are passed in.
 */
internal class SubscriptionHubViewModel(
    private val scope: CoroutineScope,
    private val currentUserId: () -> String,
    private val toast: (String) -> Unit,
    private val localized: (Int, Array<out Any?>) -> String,
    private val controllerFactory: () -> CreditsDetailActions = {
        AppServices.billingController
    },
    private val controllerDisposer: (CreditsDetailActions) -> Unit = { },
    private val accountRefresh: suspend () -> Result2<*> = {
        AppServices.billingRepository.refreshAccountStatus()
    },
    private val nowEpochMillis: () -> Long = { System.currentTimeMillis() },
    private val onCreditsPurchaseSucceeded: () -> Unit = { }
) {
    private companion object

    // Built on the first read of controller.value, which also starts both collectors; dispose()
    // and consumeCredits check isInitialized() so they never create a controller.
    private val controller = lazy { createController() }
    // Set only by setOwner or a successful fetchAccountFor for the trimmed current user; while
    // null or different, uiState emissions leave profile fields untouched.
    private var activeOwnerId: String? = null
    // Gates account snapshots in the collector; reset() clears it so the next start() loads again.
    private var started = false
    var expiresAtMillis by mutableStateOf<Long?>(null)
        private set
    private var creditBalance by mutableStateOf<Long?>(null)

    // Prefers the local estimate: after a refresh sets expiresAtMillis to 100 and
    // consumeCredits(30), this reads 70 until a refresh reports 70 or less.
    val displayCredits: Long? get() = creditBalance ?: expiresAtMillis

    var displayName by mutableStateOf("")
        private set

    var quantity by mutableStateOf(0L)
        private set

    var brand by mutableStateOf("")
        private set

    var currency by mutableStateOf("")
        private set

    var planCode by mutableStateOf("")
        private set

    var planName by mutableStateOf("")
        private set
    var isActive by mutableStateOf(false)
        private set
    var isSubscribed by mutableStateOf(false)
        private set
    private var status by mutableStateOf(PurchaseFlowState.IDLE)
    var membershipItems by mutableStateOf(emptyList<app.billing2.BillingPlan>())
        private set
    var creditItems by mutableStateOf(emptyList<app.billing2.BillingPlan>())
        private set
    var pendingRequest by mutableStateOf<PurchaseAvailability?>(null)
        private set
    var membershipResult by mutableStateOf<PurchaseAvailability?>(null)
        private set
    var creditsResult by mutableStateOf<PurchaseAvailability?>(null)
        private set
    var activeCategory by mutableStateOf<app.download.ActiveTab?>(null)
        private set
    private var previousCategory by mutableStateOf<app.download.ActiveTab?>(null)
    var refreshing by mutableStateOf(false)
        private set
    private var loadState = LoadState.NOT_STARTED
    // Evaluated on every read with the current clock, so it can change without any field changing.
    val isPurchaseAllowed: Boolean
        get() = SubscriptionStatusClassifier.isStandardPlanInEffect(
            displayName,
            quantity,
            nowEpochMillis()
        )

    val canSubscribe: Boolean
        get() = SubscriptionStatusClassifier.isStandardPlanActive(
            displayName,
            quantity,
            planCode,
            nowEpochMillis()
        )
    val isCreditsSelected: Boolean get() = activeCategory == app.download.ActiveTab.CREDITS
    // Also true while a credits panel is stacked over membership, because previousCategory
    // remembers the membership tab.
    val isMembershipSelected: Boolean
        get() = activeCategory == app.download.ActiveTab.MEMBERSHIP
                || previousCategory == app.download.ActiveTab.MEMBERSHIP
    val hasActiveCategory: Boolean get() = activeCategory != null
    private var entitlementJob: Job? = null
    private var purchaseEventJob: Job? = null
    // Runs once inside the lazy, so the collectors are tied to this controller instance.
    private fun createController() = controllerFactory().also { value ->
        collectEntitlements(value)
        collectPurchaseEvents(value)
    }

    private fun collectPurchaseEvents(source: CreditsDetailActions) {
        // Cancelling first keeps a single collector per source even if this is reached again.
        purchaseEventJob?.cancel()
        purchaseEventJob = scope.launch {
            source.events.collect { event ->
                when (event) {
                    is CreditsEffect.ShowToast -> toast(event.message)
                    is CreditsEffect.ShowPassiveMessage -> toast(event.message)
                    is CreditsEffect.ShowError -> {
                        // NETWORK, HTTP and UNKNOWN always show the generic failure text; other
                        // codes prefer the error's own message, else the code's string resource
                        // formatted with its args.
                        val message = when (event.error.code) {
                            ErrorCode.NETWORK, ErrorCode.HTTP, ErrorCode.UNKNOWN ->
                                localized(R.string.credits_failed, emptyArray())
                            else -> event.error.message ?: localized(
                                event.error.code.toStringResId(),
                                event.error.args.toTypedArray()
                            )
                        }
                        toast(message)
                    }

                    is CreditsEffect.DailyCreditsGranted ->
                        toast(localized(R.string.subscribe_success_hint, arrayOf(event.points)))

                    CreditsEffect.PurchaseSucceeded -> {
                        // The tab is read when the effect arrives, so a purchase finishing after a
                        // tab switch is judged by the current tab.
                        val creditsPurchase = activeCategory == app.download.ActiveTab.CREDITS
                        toast(
                            localized(
                                if (creditsPurchase) R.string.auto_renew_coming_soon
                                else R.string.billing_profile_refresh_required,
                                emptyArray()
                            )
                        )
                        // Only a credits purchase fires the callback and closes the panel,
                        // returning to membership if that was underneath.
                        if (creditsPurchase) {
                            onCreditsPurchaseSucceeded()
                            clearSelection()
                        }
                    }

                    CreditsEffect.SubscriptionChangeScheduled ->
                        toast(localized(R.string.membership_change_scheduled, emptyArray()))

                    // Syncing and all restore effects are consumed with no message.
                    CreditsEffect.PurchaseSyncing -> Unit
                    is CreditsEffect.PurchasePending ->
                        toast(localized(R.string.google_play_processing_toast, emptyArray()))

                    is CreditsEffect.PurchaseRejected -> {
                        // Any of these reason codes, a blank message or the fixed generic text
                        // shows the localized failure string; any other message is shown as given.
                        val rejectionRes = setOf(
                            "billing.purchase_network", "billing.purchase_http",
                            "billing.purchase_internal", "billing.purchase_unknown"
                        )
                        toast(
                            if (rejectionRes.contains(event.reasonCode) || event.message.isBlank()
                                || event.message == "In-app purchase request failed"
                            ) {
                                localized(R.string.credits_failed, emptyArray())
                            } else {
                                event.message
                            }
                        )
                    }

                    is CreditsEffect.RestoreSucceeded -> Unit
                    is CreditsEffect.RestoreSyncing -> Unit
                    is CreditsEffect.RestoreFailed -> Unit
                    CreditsEffect.RestoreEmpty -> Unit
                }
            }
        }
    }

    private fun collectEntitlements(source: CreditsDetailActions) {
        entitlementJob?.cancel()
        entitlementJob = scope.launch {
            source.uiState.collect { value ->
                if (started) applyAccountSnapshot(value)
                val ownerId = currentUserId().trim()
                if (activeOwnerId == ownerId) applyProfileSnapshot(value)
            }
        }
    }

    private fun applyAccountSnapshot(value: billing2.BillingState) {
        // Fields copy the state directly; isSubscribed mirrors isLoading, and isCategoryEmpty
        // reports empty only while it is true.
        isActive = value.isPurchasing
        isSubscribed = value.isLoading
        status = value.purchasePhase
        membershipItems = value.membershipPlans
        creditItems = value.creditsPlans
        pendingRequest = value.availability
        membershipResult = value.membershipPurchaseAvailability
        creditsResult = value.creditsPurchaseAvailability
    }

    private fun applyProfileSnapshot(value: billing2.BillingState) {
        // With an estimate of 70, a refresh of 70 or 60 clears it, while 80 keeps the estimate
        // shown.
        val refreshedCredits = value.creditsBalance?.remaining
        // The local estimate is dropped once the refreshed value has caught up with it.
        if (refreshedCredits != null && creditBalance != null && refreshedCredits <= creditBalance!!) {
            creditBalance = null
        }
        // Holds the refreshed remaining credits here, or null when the state has no balance.
        expiresAtMillis = refreshedCredits
        val member = value.member
        // Without a member, these become empty strings or 0, which is what the classifier getters
        // then receive.
        displayName = member?.tier ?: ""
        quantity = member?.expireAt ?: 0L
        brand = member?.currentPlanCode ?: ""
        currency = member?.durationType ?: ""
        planCode = member?.currentSubStatus ?: ""
        planName = member?.renewalInAppPurchaseChannel ?: ""
        // Account fields apply here even before start(), since callers have already passed the
        // owner check.
        applyAccountSnapshot(value)
    }

    // Only one refresh runs at a time; a failed one is retried from retryLoad().
    private fun fetchAccountFor(userId: String) {
        if (loadState == LoadState.LOADING) return
        loadState = LoadState.LOADING
        scope.launch {
            val response = accountRefresh()
            // Applies only when the refresh succeeded and the requested, non-empty user is still
            // current; profile data comes from the controller's current uiState, not from the
            // response.
            if (response is Result2.Success<*> && userId.isNotEmpty() && currentUserId().trim() == userId) {
                activeOwnerId = userId
                applyProfileSnapshot(controller.value.uiState.value)
                loadState = LoadState.SUCCEEDED
            } else {
                // Any failure, including a user change during the refresh, waits for retryLoad().
                loadState = LoadState.RETRY_PENDING
            }
        }
    }

    fun pauseController() {
        controller.value.restorePurchases()
    }

    fun resumeController() {
        controller.value.getSyncState()
    }

    fun start() {
        // Repeated calls do nothing until reset() clears started.
        if (started) return
        started = true
        // Captured before the refresh so the fetch is tied to the user present when start() ran.
        val currentUserId = currentUserId().trim()
        controller.value.refreshCredits()
        // Applies the current state at once instead of waiting for the next emission.
        applyAccountSnapshot(controller.value.uiState.value)
        fetchAccountFor(currentUserId)
    }

    fun retryLoad() {
        controller.value.resetState()
        // resetState runs on every call, but a new fetch starts only after a failed one; while
        // loading or after success nothing is fetched.
        if (loadState == LoadState.RETRY_PENDING) fetchAccountFor(currentUserId().trim())
    }

    fun stopController() {
        controller.value.dismissDialog()
    }

    fun dispose() {
        entitlementJob?.cancel()
        purchaseEventJob?.cancel()
        // Skipped when the controller was never created.
        if (controller.isInitialized()) controllerDisposer(controller.value)
    }

    // Clears every field plus owner and started, so the next start() repeats the load; collectors,
    // controller and loadState are left as they are.
    fun reset() {
        expiresAtMillis = null
        creditBalance = null
        displayName = ""
        quantity = 0L
        brand = ""
        currency = ""
        planCode = ""
        planName = ""
        isActive = false
        isSubscribed = false
        status = PurchaseFlowState.IDLE
        membershipItems = emptyList()
        creditItems = emptyList()
        pendingRequest = null
        membershipResult = null
        creditsResult = null
        activeCategory = null
        previousCategory = null
        refreshing = false
        activeOwnerId = null
        started = false
    }

    fun clearSelection() {
        // Returns to the stacked tab, e.g. MEMBERSHIP when credits was opened over it, or null,
        // which closes the hub.
        activeCategory = previousCategory
        previousCategory = null
        refreshing = false
    }

    fun setOwner(ownerUserId: String, expiresAt: Long) {
        // Ignored for a blank id or one that differs from the trimmed current user.
        if (ownerUserId.isNotBlank() && currentUserId().trim() == ownerUserId) {
            activeOwnerId = ownerUserId
            expiresAtMillis = expiresAt
        }
    }

    fun showCredits() {
        // refreshing is set even when the switch is then refused.
        refreshing = false
        switchCategory(PlanType.CREDITS)
    }

    fun showCreditsRefreshing() {
        refreshing = true
        switchCategory(PlanType.CREDITS)
    }

    // Returns false when membership is unavailable and only its message was shown.
    fun showMembership() = switchCategory(PlanType.MEMBERSHIP)

    // Opens the membership tab without checking purchase availability first.
    fun openMembership() {
        // Starts the hub if needed, but unlike switchCategory it neither reads availability nor
        // calls selectCategory.
        releaseController()
        previousCategory = null
        activeCategory = app.download.ActiveTab.MEMBERSHIP
    }

    fun purchasePlan(planType: PlanType, code: String) {
        val result = getResultFor(planType)
        // An unavailable plan shows its message; anything else that is not Available, including
        // null, stops without feedback.
        if (result is PurchaseAvailability.UnavailableFallback) {
            toast(result.message)
            return
        }
        val channel = (getResultFor(planType) as? PurchaseAvailability.Available)?.channel
            ?: return
        app.analytics2.PaymentEvents.logPurchaseClick(
            source = "subscription_hub",
            packageType = planType.name,
            planCode = code,
            inAppPurchaseChannel = providerName(channel),
            inAppPurchaseAction = when (planType) {
                PlanType.CREDITS -> "recharge"
                // Becomes "upgrade" once brand, copied from the member's currentPlanCode, is
                // non-blank.
                PlanType.MEMBERSHIP -> if (brand.isBlank()) "subscribe" else "upgrade"
            },
            pageName = "subscription_hub"
        )
        when (planType) {
            // Credits and membership use different controller entry points.
            PlanType.CREDITS -> controller.value.purchasePlan(code)
            PlanType.MEMBERSHIP -> controller.value.purchasePlanWithCode(code)
        }
    }

    // Lowers the shown balance locally until refreshed data replaces it.
    fun consumeCredits(amount: Long?) {
        // Null, zero or negative amounts change nothing, and the result never drops below 0: shown
        // 20 with amount 50 gives 0. Nothing changes when displayCredits is null.
        val consumed = amount?.takeIf { it > 0L }
        displayCredits?.let {
            if (consumed != null) {
                creditBalance = (it - consumed).coerceAtLeast(0L)
            }
        }
        if (controller.isInitialized()) controller.value.retryPurchase()
    }

    private fun switchCategory(planType: PlanType): Boolean {
        // Availability is read from the controller's current state rather than the last collected
        // values, which also creates the controller if needed.
        val fresh = controller.value.uiState.value
        membershipResult = fresh.membershipPurchaseAvailability
        creditsResult = fresh.creditsPurchaseAvailability
        val next = getResultFor(planType)
        // On refusal the tabs stay as they were and false is returned.
        if (next is PurchaseAvailability.UnavailableFallback) {
            toast(next.message)
            return false
        }
        releaseController()
        cancelPending(planType)
        when (planType) {
            // Membership drops any stacked tab; credits remembers membership only when it is the
            // current tab, so credits over credits keeps the old previousCategory.
            PlanType.MEMBERSHIP -> previousCategory = null
            PlanType.CREDITS ->
                if (activeCategory == app.download.ActiveTab.MEMBERSHIP) {
                    previousCategory = app.download.ActiveTab.MEMBERSHIP
                }
        }
        activeCategory = when (planType) {
            PlanType.MEMBERSHIP -> app.download.ActiveTab.MEMBERSHIP
            PlanType.CREDITS -> app.download.ActiveTab.CREDITS
        }
        return true
    }

    private fun releaseController() {
        val wasStarted = started
        start()
        // restorePurchases runs only when the hub was already started before this call, not on the
        // call that starts it.
        if (wasStarted && controller.isInitialized()) controller.value.restorePurchases()
    }

    fun cancelPending(targetType: PlanType) {
        val target = getResultFor(targetType)
        if (target is PurchaseAvailability.UnavailableFallback) {
            toast(target.message)
            return
        }
        // Reached only for an available target, and only notifies a controller that already
        // exists.
        if (controller.isInitialized()) controller.value.selectCategory(targetType)
    }

    // Null until a state has been collected or switchCategory has read one.
    fun getResultFor(planType: PlanType) = when (planType) {
        PlanType.MEMBERSHIP -> membershipResult
        PlanType.CREDITS -> creditsResult
    }

    fun getErrorFor(planType: PlanType): String? =
        (getResultFor(planType) as? PurchaseAvailability.UnavailableFallback)?.message

    // An unavailable plan never counts as empty, so its error is shown instead.
    fun isCategoryEmpty(planType: PlanType): Boolean = when (planType) {
        PlanType.MEMBERSHIP -> membershipItems.isEmpty()
        PlanType.CREDITS -> creditItems.isEmpty()
    } && isSubscribed && getResultFor(planType) !is PurchaseAvailability.UnavailableFallback

    fun close() {
        // Does nothing with no tab open; otherwise logs a close for that tab and returns to the
        // previous one.
        activeCategory?.let { category ->
            val categoryText = when (category) {
                app.download.ActiveTab.MEMBERSHIP -> "membership"
                app.download.ActiveTab.CREDITS -> "credits"
            }
            app.analytics2.PaymentEvents.logPurchaseAction(
                action = "close",
                target = categoryText,
                success = true,
                pageName = "subscription_hub"
            )
            clearSelection()
        }
    }

    // With no else branch, every PurchaseChannel case must appear here for this to compile.
    private fun providerName(channel: PurchaseChannel): String = when (channel) {
        PurchaseChannel.GooglePlay -> "GOOGLE_PLAY"
        PurchaseChannel.Alipay -> "ALIPAY"
        PurchaseChannel.AppleIap -> "APPLE_IAP"
    }

}
