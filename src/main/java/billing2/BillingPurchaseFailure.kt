/*
 * Holds a purchase failure's code and message, plus a private plan category.
 */
package billing2

import app.billing2.PlanType

data class BillingPurchaseFailure(
    val code: String,
    val message: String,
    private val category: PlanType
)
