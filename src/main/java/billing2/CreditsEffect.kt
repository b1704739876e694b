/*
 * Defines the one-off effects a credits flow can emit: purchase and restore outcomes, sync
 * notices, errors, granted daily credits and messages.
 */
package billing2

import app.billing2.PlanType
import app.share.result.DisplayError

sealed interface CreditsEffect {
    data object PurchaseSucceeded : CreditsEffect
    /**
     * Carries the PlanType involved, as PurchaseRejected also does.
     */
    data class PurchasePending(val category: PlanType) : CreditsEffect
    data class PurchaseRejected(
        val reasonCode: String,
        val message: String,
        val category: PlanType,
    ) : CreditsEffect
    data class RestoreSucceeded(val subscriptionCount: Int) : CreditsEffect
    data object RestoreEmpty : CreditsEffect
    data class RestoreFailed(val code: String, val message: String) : CreditsEffect
    data object SubscriptionChangeScheduled : CreditsEffect
    data object PurchaseSyncing : CreditsEffect

    /**
     * Holds two separate counts: restored subscriptions and retained transactions.
     */
    data class RestoreSyncing(
        val subscriptionCount: Int,
        val retainedTransactionCount: Int,
    ) : CreditsEffect

    data class ShowError(val error: app.share.result.DisplayError) : CreditsEffect
    /**
     * Points are a Long, while the restore counts are Int.
     */
    data class DailyCreditsGranted(val points: Long) : CreditsEffect
    data class ShowToast(val message: String) : CreditsEffect
    data class ShowPassiveMessage(val message: String) : CreditsEffect
}
