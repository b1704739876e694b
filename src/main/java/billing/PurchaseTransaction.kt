package billing

import app.billing2.PlanType

/** Opens the telemetry of one purchase attempt. */
fun interface PurchaseTransaction {
    fun start(
        category: PlanType,
        planCode: String,
    ): BillingRepository.PurchaseTelemetry
}
