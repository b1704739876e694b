/*
 * Holds one page of inbox messages together with its paging counters.
 */
package community

data class InboxPage(
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val hasMore: Boolean,
    val messages: List<InboxMessage>,
)
