package app.billing2

/**
 * UI 应消费的可用性结果。
 */
sealed interface PurchaseAvailability {
    /** SDK、RC 开关与类别能力均满足，可购买。 */
    data class Available(val channel: PurchaseChannel) : PurchaseAvailability

    /**
     * 当前渠道不可用。[reason] 给出原因，[message] 为回退文案。
     */
    data class UnavailableFallback(
        val reason: AvailabilityReason,
        val message: String,
    ) : PurchaseAvailability
}
