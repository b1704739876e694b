/*
 * Holds purchase API and billing dependencies plus attempt and timeout settings, none used yet.
 */
package billing

import app.billing.BillingImpl

class PurchaseClient(
    private val inAppPurchaseApi: InAppPurchaseApi,
    private val inAppPurchase: BillingImpl,
    private val maxAttempts: Int = 6,
    private val timeoutMillis: Long = 1500L,
) {

}
