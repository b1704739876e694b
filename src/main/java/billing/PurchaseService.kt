package billing

import app.billing.PurchaseResult
import app.billing2.Balance
import app.billing2.CreditType
import app.billing2.CreditsOverview
import app.billing2.CreditsRecord
import app.billing2.DailyCreditsGrant
import app.billing2.MemberOverview
import app.billing2.PlanType
import app.billing2.PurchaseAvailability
import app.billing2.PurchaseFlowState
import app.share.result.Result2
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * The billing repository as the app, the subscription hub and the credits screens use it:
 * availability, the catalog, purchases, and the balance, credits and membership state.
 */
interface PurchaseService {
    /** Whether the category can be bought on the installed channel. */
    fun availabilityFor(category: PlanType): PurchaseAvailability

    /** The channel's availability regardless of category. */
    fun fallbackAvailability(): PurchaseAvailability

    fun balanceFlow(): StateFlow<Balance?>

    fun creditsOverviewFlow(): StateFlow<CreditsOverview?>

    fun membershipFlow(): StateFlow<MemberOverview?>

    fun purchaseFlowStates(): Flow<PurchaseFlowState>

    val creditsOverview: StateFlow<CreditsOverview?>

    suspend fun loadCatalog(): Result2<BillingCatalog>

    suspend fun checkStatus(): Result2<Unit>

    suspend fun refreshAccountStatus(): Result2<Unit>

    suspend fun refreshPurchases(): Result2<Unit>

    suspend fun purchaseMembership(planCode: String): Result2<PurchaseResult>

    suspend fun purchaseCredits(planCode: String): Result2<PurchaseResult>

    suspend fun restoreFromStore(): Result2<SyncState>

    suspend fun acknowledgePurchases(): Result2<DailyCreditsGrant>

    suspend fun claimDailyCredits(): Result2<DailyCreditsGrant>

    suspend fun loadHistory(creditType: CreditType, page: Int, size: Int): Result2<List<CreditsRecord>>

    /** Blocks purchases of [category] until its unfinished store purchase is synchronized. */
    fun addUnfinishedCategory(category: PlanType)
}
