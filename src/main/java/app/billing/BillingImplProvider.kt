package app.billing

/** Hands out the billing service a flavor installed through [BillingBridge]. */
object BillingImplProvider {

    /** The current implementation; [DefaultBillingImpl] until a flavor installs one. */
    fun get(): BillingImpl = BillingServiceHolder.impl
}
