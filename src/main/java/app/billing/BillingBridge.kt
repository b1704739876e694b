/*
 * Replaces the process-wide billing implementation in BillingServiceHolder and logs the delegate's
 * class name.
 */
package app.billing

import android.util.Log

object BillingBridge {

    fun installImpl(impl: BillingImpl) {
        BillingServiceHolder.impl = impl
        Log.i("HHBilling", "InAppPurchaseService bridge installed (delegate=${impl::class.simpleName})")
    }
}
