/*
 * Recognizes two error codes that both mean an order is unpaid.
 */
package app.billing

internal object OrderNotPaidCodes {

    private val NOT_PAID_CODE = "inapppurchase.order_not_paid"
    /**
     * Built once, when the object initializes, from a character-code table; it is matched by exact
     * string equality.
     */
    private val secondaryCode: String =
        intArrayOf(112, 97, 121, 109, 101, 110, 116, 46, 111, 114, 100, 101, 114, 95, 110, 111, 116, 95, 112, 97, 105, 100)
            .map { it.toChar() }
            .joinToString("")

    fun isOrderNotPaid(code: String): Boolean =
        code == NOT_PAID_CODE || code == secondaryCode
}
