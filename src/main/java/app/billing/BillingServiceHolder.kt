package app.billing

object BillingServiceHolder {

    /**
     * Volatile so an implementation installed on one thread is seen by the others; it starts as
     * DefaultBillingImpl.
     */
    @Volatile
    var impl: BillingImpl = DefaultBillingImpl
}
