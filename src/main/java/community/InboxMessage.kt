/*
 * Immutable holder for one inbox message: its type, display mode, text, sender, read state,
 * millisecond timestamps and optional extra data.
 */
package community

data class InboxMessage(
    val msgBizId: String,
    val messageType: String,
    val displayMode: String,
    val title: String,
    val content: String,
    val senderId: String,
    val senderType: String,
    val isRead: Boolean,
    val createdAtMs: Long,
    val readTimeMs: Long,
    val extraData: String?,
)
