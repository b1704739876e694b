/*
 * Forwards screen actions to a SubscriptionManager, either as BillingAction intents through
 * handleIntent or as direct method calls, and re-exposes its state and events unchanged. Method
 * names do not always match what they send, so check the target call before changing one.
 */
package billing2

import billing.ReconcileSummary
import app.billing2.PlanType

class CreditsDetailActions(
    private val viewModel: SubscriptionManager,
    private val navigator: ((Any) -> Unit)?
) {
    // UI State forwarder
    val uiState = viewModel.state
    val events = viewModel.events

    fun selectSummary(summary: ReconcileSummary) {
        viewModel.applySummary(summary)
    }

    fun dismissDialog() {
        viewModel.handleIntent(BillingAction.ClaimDailyCredits)
    }

    fun retryPurchase() {
        viewModel.handleIntent(BillingAction.Load)
    }

    fun refreshCredits() {
        viewModel.startLoading()
    }

    fun pauseUpdates() {
        viewModel.close()
    }

    /**
     * 购买积分扩展包
     */
    fun purchasePlan(planCode: String) {
        viewModel.handleIntent(BillingAction.PurchaseCredits(planCode))
    }

    /** 购买会员 */
    fun purchasePlanWithCode(planCode: String) {
        // Credit packs and memberships share one plan code string, and only the action type tells
        // them apart.
        viewModel.handleIntent(BillingAction.PurchaseMembership(planCode))
    }

    fun restorePurchases() {
        viewModel.handleIntent(BillingAction.RefreshAccount)
    }

    /**
     * The only method that returns something: whatever refreshCredits returns.
     */
    fun getSyncState() = viewModel.refreshCredits()

    fun resetState() {
        viewModel.retryLoading()
    }

    /** 切换积分/会员分类 */
    fun selectCategory(category: PlanType) {
        viewModel.handleIntent(BillingAction.SelectCategory(category))
    }
}
