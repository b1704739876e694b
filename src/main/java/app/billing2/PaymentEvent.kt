package app.billing2

/** A payment a channel reported: the order it paid and, when the channel knows it, the plan category. */
data class PaymentEvent(
    val purchaseRecord: PurchaseOrder,
    val planType: PlanType? = null,
)
