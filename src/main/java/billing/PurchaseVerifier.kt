package billing

import app.billing2.InAppPurchasePlan
import app.billing2.PlanType

/** Checks that a paid order belongs to the plan it claims. */
object PurchaseVerifier {
    /**
     * True only when the order number is present, the plan's channel product is [productId] and
     * the plan's category is [expectedPlanType].
     */
    fun verify(
        plan: InAppPurchasePlan,
        productId: String,
        orderNo: String,
        expectedPlanType: PlanType,
    ): Boolean =
        orderNo.isNotBlank() &&
            plan.channelProductId == productId &&
            PurchaseMapper.toPlanType(plan) == expectedPlanType
}
