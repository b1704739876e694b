package community

import kotlinx.serialization.Serializable

/**
 * 收件箱消息 VO。
 */
@Serializable
internal data class InboxMessageVO(
    val msgBizId: String = "",
    val messageType: String = "",
    val deliveryMode: String = "",
    val displayMode: String = "",
    val title: String = "",
    val content: String = "",
    val extraData: String? = null,
    val senderId: String = "",
    val senderType: String = "",
    val isRead: Int = 0,
    val readTime: Long = 0L,
    val gmtCreate: Long = 0L,
) {
    /**
     * isRead becomes true only when it equals 1, so 0 or any other number gives false;
     * deliveryMode is not carried over.
     */
    fun toDomain(): InboxMessage = InboxMessage(
        msgBizId = msgBizId,
        messageType = messageType,
        displayMode = displayMode,
        title = title,
        content = content,
        senderId = senderId,
        senderType = senderType,
        isRead = isRead == 1,
        createdAtMs = gmtCreate,
        readTimeMs = readTime,
        extraData = extraData,
    )
}
