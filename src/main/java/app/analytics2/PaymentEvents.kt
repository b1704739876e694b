/*
 * Sends purchase, subscription and points telemetry to TelemetryHub. Each public log method packs
 * its arguments into positional dimensions c1 to c7 on a BusinessTelemetryEvent and passes it to
 * track. The one exception is logOrderCreated, which sends nothing when the order number is blank.
 * track replaces the event's page parameters with buildBaseParams for the given page name.
 * rangeLabel and memberTier are pure helpers that map raw values to fixed labels. The object keeps
 * no mutable state, so calls need no order, but page parameters reflect whatever PageContextHolder
 * reports at the moment of each call.
 */
package app.analytics2

object PaymentEvents {

    private val membershipHubPages = setOf(
        "membership_hub",
        "credits_hub"
    )
    private val subscriptionHubPages = setOf(
        "subscription_hub"
    )
    private val dialogActions = setOf("close", "select_plan", "agreement", "customer_service")
    private val membershipTiers = setOf("MEMBERSHIP", "CREDITS")
    private val knownPages = PageRegistry.pages
    private val purchaseActions = setOf("subscribe", "upgrade", "recharge")
    private val orderStatuses = setOf(
        "PAID",
        "FAILED",
        "CANCELED",
        "REFUNDED"
    )
    private val subscriptionActions = setOf("upgrade", "renew", "cancel_renewal", "resubscribe")
    private val pointsActions = setOf("filter", "open_recharge", "retry_recharge")
    private val ledgerFilters = setOf("all", "income", "expense")

    /**
     * Any pageParams already on the passed event are discarded, because copy replaces them with
     * buildBaseParams(pageName), so callers never need to set them.
     */
    private fun track(
        event: BusinessTelemetryEvent,
        pageName: String
    ) {
        TelemetryHub.track(
            event.copy(
                pageParams = buildBaseParams(pageName)
            )
        )
    }

    /**
     * The first matching branch wins, so null maps to unknown and negative values fall into zero;
     * for example 250 gives 100_to_499, 999 gives 500_to_999 and 1000 gives 1000_plus.
     */
    fun rangeLabel(value: Long?): String =
        when {
            value == null -> "unknown"
            value <= 0L -> "zero"
            value < 100L -> "one_to_99"
            value < 500L -> "100_to_499"
            value < 1_000L -> "500_to_999"
            else -> "1000_plus"
        }

    /**
     * c1 is left empty here and in logPlanExposure, which both put source in c2; logPurchaseLaunch
     * instead puts the order number in c1 and source in c6, so the same value sits in different
     * positions across events.
     */
    fun logPurchaseClick(
        source: String,
        packageType: String,
        planCode: String,
        inAppPurchaseChannel: String,
        inAppPurchaseAction: String,
        pageName: String
    ) {
        track(
            BusinessTelemetryEvent(
                eventId = "inapppurchase_click",
                type = EventType.Click,
                dimensions = mapOf(
                    "c1" to "",
                    "c2" to source,
                    "c3" to packageType,
                    "c4" to planCode,
                    "c5" to inAppPurchaseChannel,
                    "c6" to inAppPurchaseAction
                )
            ),
            pageName
        )
    }

    fun logPurchaseLaunch(
        inAppPurchaseNo: String,
        packageType: String,
        planCode: String,
        inAppPurchaseChannel: String,
        inAppPurchaseAction: String,
        source: String,
        pageName: String
    ) {
        track(
            BusinessTelemetryEvent(
                eventId = "inapppurchase_launch",
                type = EventType.System,
                dimensions = mapOf(
                    "c1" to inAppPurchaseNo,
                    "c2" to packageType,
                    "c3" to planCode,
                    "c4" to inAppPurchaseChannel,
                    "c5" to inAppPurchaseAction,
                    "c6" to source
                )
            ),
            pageName
        )
    }

    fun logOrderCreated(
        inAppPurchaseNo: String,
        source: String,
        packageType: String,
        planCode: String,
        inAppPurchaseChannel: String,
        inAppPurchaseAction: String,
        pageName: String
    ) {
        // A blank order number drops the event entirely instead of sending an empty c1; the other
        // log methods send whatever values they receive.
        if (inAppPurchaseNo.isBlank()) {
            return
        }
        track(
            BusinessTelemetryEvent(
                eventId = "inapppurchase_order_created",
                type = EventType.System,
                dimensions = mapOf(
                    "c1" to inAppPurchaseNo,
                    "c2" to source,
                    "c3" to packageType,
                    "c4" to planCode,
                    "c5" to inAppPurchaseChannel,
                    "c6" to inAppPurchaseAction
                )
            ),
            pageName
        )
    }

    fun logPlanExposure(
        source: String,
        packageType: String,
        planCode: String,
        inAppPurchaseChannel: String,
        inAppPurchaseAction: String,
        pageName: String
    ) {
        track(
            BusinessTelemetryEvent(
                eventId = "inapppurchase_plan_exposure",
                type = EventType.Exposure,
                dimensions = mapOf(
                    "c1" to "",
                    "c2" to source,
                    "c3" to packageType,
                    "c4" to planCode,
                    "c5" to inAppPurchaseChannel,
                    "c6" to inAppPurchaseAction
                )
            ),
            pageName
        )
    }

    /**
     * This is the only event with seven dimensions. It carries the same six fields in the same
     * order as logOrderCreated, plus status as given in c7, and it has no blank-number guard.
     */
    fun logPurchaseResult(
        inAppPurchaseNo: String,
        source: String,
        packageType: String,
        planCode: String,
        inAppPurchaseChannel: String,
        inAppPurchaseAction: String,
        status: String,
        pageName: String
    ) {
        track(
            BusinessTelemetryEvent(
                eventId = "inapppurchase_result",
                type = EventType.System,
                dimensions = mapOf(
                    "c1" to inAppPurchaseNo,
                    "c2" to source,
                    "c3" to packageType,
                    "c4" to planCode,
                    "c5" to inAppPurchaseChannel,
                    "c6" to inAppPurchaseAction,
                    "c7" to status
                )
            ),
            pageName
        )
    }

    /**
     * success is flattened to the string success or failed, in the same way as in logPointsAction
     * and logSubscriptionAction.
     */
    fun logPurchaseAction(action: String, target: String, success: Boolean, pageName: String) {
        track(
            BusinessTelemetryEvent(
                eventId = "inapppurchase_action",
                type = EventType.Click,
                dimensions = mapOf(
                    "c1" to action,
                    "c2" to target,
                    "c3" to if (success) "success" else "failed"
                )
            ),
            pageName
        )
    }

    fun logPurchaseView(trigger: String, source: String, memberState: String, pageName: String) {
        track(
            BusinessTelemetryEvent(
                eventId = "inapppurchase_view",
                type = EventType.Exposure,
                dimensions = mapOf(
                    "c1" to trigger,
                    "c2" to source,
                    "c3" to memberState
                )
            ),
            pageName
        )
    }

    /**
     * The checks run in order, so an unauthenticated user is unknown even when isMember is true.
     * tier is trimmed and uppercased before comparison, so " pro " yields pro, while any other
     * tier, blank included, yields standard.
     */
    fun memberTier(
        isAuthenticated: Boolean,
        isMember: Boolean,
        tier: String
    ): String =
        when {
            !isAuthenticated -> "unknown"
            !isMember -> "non_member"
            tier.trim().uppercase() == "PRO" -> "pro"
            else -> "standard"
        }

    /**
     * Map addition lets later entries win. The five keys start empty, PageContextHolder's current
     * params override any keys they share, and a non-blank pageName finally overrides page_name.
     * With a blank pageName, the context's page_name, or else the empty default, is kept.
     */
    fun buildBaseParams(pageName: String): Map<String, String> =
        mapOf(
            "tab_name" to "",
            "page_name" to "",
            "enter_from_tab" to "",
            "enter_from_page" to "",
            "enter_from" to ""
        ) +
            PageContextHolder.getCurrentParams() +
            if (pageName.isBlank()) emptyMap() else mapOf("page_name" to pageName)

    fun logPointsAction(
        action: String,
        ledgerFilter: String,
        planCode: String,
        success: Boolean,
        balanceBucket: String,
        pageName: String
    ) {
        track(
            BusinessTelemetryEvent(
                eventId = "points_action",
                type = EventType.Click,
                dimensions = mapOf(
                    "c1" to action,
                    "c2" to ledgerFilter,
                    "c3" to planCode,
                    "c4" to if (success) "success" else "failed",
                    "c5" to balanceBucket
                )
            ),
            pageName
        )
    }

    /**
     * Typed System rather than Click, unlike logPurchaseAction and logPointsAction, though it
     * carries the same success flag, here in c4.
     */
    fun logSubscriptionAction(
        action: String,
        currentPlan: String,
        targetPlan: String,
        success: Boolean,
        inAppPurchaseNo: String,
        pageName: String
    ) {
        track(
            BusinessTelemetryEvent(
                eventId = "subscription_action",
                type = EventType.System,
                dimensions = mapOf(
                    "c1" to action,
                    "c2" to currentPlan,
                    "c3" to targetPlan,
                    "c4" to if (success) "success" else "failed",
                    "c5" to inAppPurchaseNo
                )
            ),
            pageName
        )
    }
}
