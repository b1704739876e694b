/*
 * Builds a purchase-history page from raw rows and maps server status strings to subscription
 * states.
 */
package billing

import app.billing2.OrderManagementPage
import app.billing2.Purchase
import app.billing2.SubscriptionStatus
import java.util.Locale

fun summarizePurchases(
    list: List<InAppPurchaseHistoryItemDto>,
    pageNumber: Int,
    pageSize: Int
): OrderManagementPage {
    return list.buildPurchaseSummary(pageNumber, pageSize)
}

private fun List<InAppPurchaseHistoryItemDto>.buildPurchaseSummary(
    pageNumber: Int,
    pageSize: Int
): OrderManagementPage {
    // A full page, such as 20 rows for pageSize 20, signals more; a pageSize of zero or less never
    // does.
    val hasMore = pageSize > 0 && size >= pageSize
    // Rows that map to null are dropped, and the rest are ordered newest first.
    val items = mapNotNull(InAppPurchaseHistoryItemDto::toHistoryEntry)
        .sortedWith(compareByDescending(Purchase::occurredAtMillis))
    // The cursor adds the raw row count before any rows are dropped, so pageNumber 40 with 20 rows
    // gives "60".
    return OrderManagementPage(
        items = items,
        nextCursor = if (hasMore) {
            (pageNumber + size).toString()
        } else {
            null
        },
        hasMore = hasMore
    )
}

/**
 * The input is trimmed and upper-cased with the root locale; both spellings of canceled and
 * canceling are accepted, and any unmatched value gives UNKNOWN.
 */
fun String.toPurchaseState(): SubscriptionStatus = when (trim().uppercase(Locale.ROOT)) {
    "ACTIVE", "RUNNING" -> SubscriptionStatus.RUNNING
    "CANCELED", "CANCELLED" -> SubscriptionStatus.CANCELED
    "CANCELING", "CANCELLING" -> SubscriptionStatus.CANCELING
    "QUEUED" -> SubscriptionStatus.QUEUED
    "DEFERRED" -> SubscriptionStatus.DEFERRED
    "EXPIRED" -> SubscriptionStatus.EXPIRED
    else -> SubscriptionStatus.UNKNOWN
}
