/*
 * A payment ends in one of three outcomes: success carrying its receipt, cancellation, or failure
 * with a code and message.
 */
package app.billing

import app.billing2.PurchaseReceipt

/** The outcome of [BillingService.pay]. */
sealed interface PayResult {

    data class PaySucceeded(val receipt: PurchaseReceipt) : PayResult

    data object PayCancelled : PayResult

    data class PayFailed(
        val code: String,
        val message: String,
    ) : PayResult
}
