/*
 * Defines the three outcomes of a purchase; only Completed carries data, namely the confirmation
 * and whether entitlement sync is still under way.
 */
package app.billing

import app.billing2.PurchaseConfirmation

sealed interface PurchaseResult {

    data class Completed(
        val confirmation: PurchaseConfirmation,
        val isEntitlementSyncing: Boolean,
    ) : PurchaseResult

    data object Pending : PurchaseResult

    data object Cancelled : PurchaseResult
}
