/*
 * One page of order records, with a cursor and a flag for loading more.
 */
package app.billing2

data class OrderManagementPage(
    val items: List<Purchase>,
    val nextCursor: String?,
    val hasMore: Boolean,
)
