package billing2

import app.billing2.PlanType

/** State changes shared by the purchase outcomes of one category. */
internal object PurchaseTransitions {

    /** The category has no purchase waiting any more. */
    fun withPurchaseReset(state: BillingState, planType: PlanType): BillingState =
        state.copy(pendingPurchaseCategories = state.pendingPurchaseCategories - planType)

    /** The store reported the purchase as pending (not yet paid). */
    fun withPurchasePending(state: BillingState, planType: PlanType): BillingState =
        state.copy(pendingPurchaseCategories = state.pendingPurchaseCategories + planType)

    /**
     * Paid, but the server has not confirmed the entitlement yet: the category stays outstanding
     * until a later check or reconciliation settles it.
     */
    fun withConfirmationPending(state: BillingState, planType: PlanType): BillingState =
        state.copy(
            pendingPurchaseCategories = state.pendingPurchaseCategories - planType,
            outstandingPurchaseCategories = state.outstandingPurchaseCategories + planType,
        )
}
