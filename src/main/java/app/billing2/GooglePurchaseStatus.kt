package app.billing2

/** Whether a category can be bought through the store right now. */
sealed interface GooglePurchaseStatus {
    data object Available : GooglePurchaseStatus

    /** The store or the category is closed; [reason] says which gate. */
    data class Unavailable(
        val reason: AvailabilityReason,
        val message: String,
    ) : GooglePurchaseStatus
}
