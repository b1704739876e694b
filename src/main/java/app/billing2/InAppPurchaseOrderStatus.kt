/*
 * Holds one in-app purchase order and sorts its free-form status into success, failure or
 * terminal. It does this by trimming and upper-casing the status, then checking it against two
 * fixed sets.
 */
package app.billing2

data class InAppPurchaseOrderStatus(
    val inAppPurchaseNo: String,
    val userId: Long,
    val planCode: String,
    val inAppPurchaseChannel: String,
    val channelInAppPurchaseNo: String,
    val amount: Long,
    val currency: String,
    val status: String,
    val inAppPurchaseTime: Long,
    val gmtCreate: Long,
) {
    /**
     * A status of " paid " becomes "PAID" and counts as success; a status in neither set is
     * neither success nor failure.
     */
    val isSuccess: Boolean
        get() = status.trim().uppercase() in successStatuses

    val isFailure: Boolean
        get() = status.trim().uppercase() in failureStatuses

    val isTerminal: Boolean
        get() = isSuccess || isFailure

    companion object {
        private val successStatuses =
            setOf("SUCCESS", "SUCCEED", "PAID", "FINISHED", "TRADE_SUCCESS")
        private val failureStatuses =
            setOf(
                "FAILED",
                "FAIL",
                "CLOSED",
                "CANCELLED",
                "CANCELED",
                "TRADE_CLOSED",
                "REFUNDED",
            )
    }
}
