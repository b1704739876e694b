/*
 * Turns subscription hub state into the strings that PaymentEvents logs. reportPlanSelected
 * combines getPlanPaymentSource and getPlanActionLabel and logs a plan exposure only when the
 * plan's category has an Available purchase result with a channel.
 */
package app.download

import app.analytics2.PaymentEvents
import app.billing2.BillingPlan
import app.billing2.PlanType
import app.billing2.PurchaseAvailability
import app.billing2.PurchaseChannel

/**
 * Passes isAuthenticated as true whenever expiresAtMillis is non-null, and isMember from
 * isPurchaseAllowed.
 */
internal fun SubscriptionHubViewModel.describePlanSource(): String =
    PaymentEvents.memberTier(
        isAuthenticated = expiresAtMillis != null,
        isMember = isPurchaseAllowed,
        tier = planName,
    )

internal fun SubscriptionHubViewModel.getPlanActionLabel(category: PlanType): String =
    when (category) {
        PlanType.CREDITS -> "recharge"
        // A blank brand gives "subscribe"; any other value gives "upgrade".
        PlanType.MEMBERSHIP -> if (brand.isBlank()) "subscribe" else "upgrade"
    }

/**
 * Null when the category's purchase result is not Available or has no channel; otherwise the
 * channel's fixed code.
 */
internal fun SubscriptionHubViewModel.getPlanPaymentSource(category: PlanType): String? =
    (getResultFor(category) as? PurchaseAvailability.Available)
        ?.channel
        ?.let { channel ->
            when (channel) {
                PurchaseChannel.Alipay -> "ALIPAY"
                PurchaseChannel.GooglePlay -> "GOOGLE_PLAY"
                PurchaseChannel.AppleIap -> "APPLE_IAP"
            }
        }

internal fun SubscriptionHubViewModel.reportPlanSelected(plan: BillingPlan) {
    // Without a payment source, nothing is logged.
    val paymentSource = getPlanPaymentSource(plan.category) ?: return
    PaymentEvents.logPlanExposure(
        source = "subscription_hub",
        packageType = plan.category.name,
        planCode = plan.planCode,
        inAppPurchaseChannel = paymentSource,
        inAppPurchaseAction = getPlanActionLabel(plan.category),
        pageName = "subscription_hub",
    )
}
