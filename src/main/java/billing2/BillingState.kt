/*
 * Holds one immutable snapshot of the billing screen: balances, plan catalogs and their failures,
 * member and availability data, load and purchase flags, and error details. Every field has a
 * default, so BillingState() is an empty, not-started state with MEMBERSHIP selected.
 */
package billing2

import app.billing2.Balance
import app.billing2.BillingPlan
import app.billing2.CreditsOverview
import app.billing2.MemberOverview
import app.billing2.PlanType
import app.billing2.PurchaseAvailability
import app.billing2.PurchaseFlowState
import billing.BillingCatalogFailure
import billing.ReconcileSummary
import billing.SyncState

/**
 * The per-category availabilities copy availability only at construction, so
 * BillingState(availability = a) gives both a, but copy(availability = b) keeps the old
 * membershipPurchaseAvailability and creditsPurchaseAvailability unless they are passed too.
 */
data class BillingState(
    val creditsBalance: Balance? = null,
    val creditsOverview: CreditsOverview? = null,
    val membershipPlans: List<BillingPlan> = emptyList(),
    val creditsPlans: List<BillingPlan> = emptyList(),
    val membershipCatalogFailure: BillingCatalogFailure? = null,
    val creditsCatalogFailure: BillingCatalogFailure? = null,
    val member: MemberOverview? = null,
    val availability: PurchaseAvailability? = null,
    val membershipPurchaseAvailability: PurchaseAvailability? = availability,
    val creditsPurchaseAvailability: PurchaseAvailability? = availability,
    val selectedCategory: PlanType = PlanType.MEMBERSHIP,
    val initialLoadState: InitialLoadState = InitialLoadState.NOT_STARTED,
    val catalogLoadState: CatalogLoadState = CatalogLoadState.NOT_STARTED,
    val isLoading: Boolean = false,
    val isPurchasing: Boolean = false,
    val isRestoring: Boolean = false,
    val isSyncRetrying: Boolean = false,
    val lastSyncRetryResult: ReconcileSummary? = null,
    val restoreResult: SyncState? = null,
    val restoreFailure: SyncState? = null,
    val restoreError: RestoreErrorInfo? = null,
    val purchaseFailure: BillingPurchaseFailure? = null,
    val pendingPurchaseCategories: Set<PlanType> = emptySet(),
    val purchasePhase: PurchaseFlowState = PurchaseFlowState.IDLE,
    val outstandingPurchaseCategories: Set<PlanType> = emptySet(),
    val errorMessage: String? = null,
)
