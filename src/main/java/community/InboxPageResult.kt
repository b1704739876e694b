/*
 * Decodes a paged inbox response and converts it into the domain InboxPage.
 */
package community

import kotlinx.serialization.Serializable

/**
 * Defaults let absent fields decode as an empty first page of 20 messages.
 */
@Serializable
internal data class InboxPageResult(
    val total: Int = 0,
    val page: Int = 1,
    val pageSize: Int = 20,
    val hasMore: Boolean = false,
    val list: List<InboxMessageVO> = emptyList(),
) {
    fun toInboxPage(): InboxPage = InboxPage(
        total = total,
        page = page,
        pageSize = pageSize,
        hasMore = hasMore,
        messages = list.map { it.toDomain() },
    )

}
