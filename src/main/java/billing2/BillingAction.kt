/*
 * Defines the closed set of billing screen actions: four commands with no data, one carrying a
 * plan category, and two carrying a plan code.
 */
package billing2

import app.billing2.PlanType

/** Billing UI actions. */
sealed interface BillingAction {
    data object Load : BillingAction
    data object ClaimDailyCredits : BillingAction
    data object RefreshAccount : BillingAction
    data object RestorePurchases : BillingAction
    data class SelectCategory(val category: PlanType) : BillingAction
    data class PurchaseMembership(val planCode: String) : BillingAction
    data class PurchaseCredits(val planCode: String) : BillingAction
}
