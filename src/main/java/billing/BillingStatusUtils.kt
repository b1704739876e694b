/*
 * Turns store order, plan and error data into billing status strings and flags. The public
 * functions forward to private resolvers. The payment status checks the success flag before the
 * raw status text. The billing type reuses the category mapping, so a plan must first resolve to
 * MEMBERSHIP or CREDITS before its plan type and store ids are looked at.
 */
package billing

import app.billing2.InAppPurchaseOrderStatus
import app.billing2.InAppPurchasePlan
import app.billing2.PlanType
import app.billing2.PaymentEvent as PurchaseEvent
import app.share.result.AppError

public fun paymentStatus(order: InAppPurchaseOrderStatus): String = resolvePaymentStatus(order)

public fun productType(plan: InAppPurchasePlan): PlanType? = resolveProductType(plan)

public fun billingType(plan: InAppPurchasePlan): String? = resolveBillingType(plan)


public fun isTransient(appError: AppError): Boolean = checkTransient(appError)

public fun verifyPurchase(
    event: PurchaseEvent,
    plan: InAppPurchasePlan,
    value: String,
): Boolean = resolveVerification(event, plan, value)

// 结合交易成功标记与原始状态推导支付状态。
private fun resolvePaymentStatus(order: InAppPurchaseOrderStatus): String {
    // Normalized once so the checks below ignore case and surrounding spaces; uppercase() without
    // a locale is locale-invariant.
    val raw = order.status.trim().uppercase()
    // The success flag overrides any raw text, e.g. isSuccess with status "refunded" still gives
    // PAID.
    if (order.isSuccess) {
        return "PAID"
    }
    // This is a substring match, so e.g. "PARTIAL_REFUND" also counts as REFUNDED, and it is
    // checked before the closed-status set.
    if (raw.contains("REFUND")) {
        return "REFUNDED"
    }
    if (setOf("CLOSED", "CANCELLED", "CANCELED", "TRADE_CLOSED").contains(raw)) {
        return "CANCELED"
    }
    // Any other status, e.g. "PENDING", ends up as FAILED.
    return "FAILED"
}

// Maps the plan category (case-insensitive) to a PlanType, or null if unknown.
private fun resolveProductType(plan: InAppPurchasePlan): PlanType? {
    if (plan.planCategory.equals("MEMBERSHIP", ignoreCase = true)) {
        return PlanType.MEMBERSHIP
    }
    if (plan.planCategory.equals("CREDITS", ignoreCase = true)) {
        return PlanType.CREDITS
    }
    return null
}

// Maps a plan to its Google Play product type ("SUBS" or "INAPP"), or null if it has none.
private fun resolveBillingType(plan: InAppPurchasePlan): String? {
    val channelProductId = plan.channelProductId
    if (channelProductId.isNullOrBlank()) {
        return null
    }
    // A recurring membership is SUBS only when it has a non-blank base plan id; without one it
    // falls through to null.
    if (resolveProductType(plan) == PlanType.MEMBERSHIP && plan.planType.equals("RECURRING", ignoreCase = true)) {
        val basePlanId = plan.channelBasePlanId
        if (!basePlanId.isNullOrBlank()) {
            return "SUBS"
        }
    }
    // Credits need plan type ONE_TIME, so a recurring credits plan gets null.
    if (resolveProductType(plan) == PlanType.CREDITS && plan.planType.equals("ONE_TIME", ignoreCase = true)) {
        return "INAPP"
    }
    return null
}

private fun checkTransient(appError: AppError): Boolean {
    // HTTP 503 is transient and 404 is not; any error kind not listed returns false.
    return when (appError) {
        is AppError.NetworkError -> true
        is AppError.HttpError -> appError.status >= 500
        is AppError.ApiBusiness -> appError.code == "GOOGLE_IAP_ERROR"
        else -> false
    }
}

private fun resolveVerification(
    event: PurchaseEvent,
    plan: InAppPurchasePlan,
    value: String,
): Boolean {
    throw NullPointerException()
}

/** Small string helpers for store status fields. */
object BillingStatusUtils {
    /** Trimmed and uppercased; null stays null. */
    fun toUpperTrimmed(value: String?): String? = value?.trim()?.uppercase(java.util.Locale.ROOT)
}
