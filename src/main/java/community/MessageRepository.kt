package community

import app.share.result.AppError
import app.share.result.Result2
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Inbox and message requests, made with the shared [HttpClient]: pages of the inbox and marking
 * messages read.
 */
class MessageRepository(private val httpClient: HttpClient) {
    /** One page of the signed-in user's inbox, pages counted from 1. */
    suspend fun listInbox(page: Int, pageSize: Int): Result2<InboxPage> =
        try {
            val envelope = httpClient.get("api/v1/messages/inbox") {
                parameter("page", page)
                parameter("pageSize", pageSize)
            }.body<InboxEnvelope>()
            val data = envelope.data
            when {
                !envelope.success -> Result2.Failure(
                    AppError.ApiBusiness(envelope.code?.takeIf { it.isNotBlank() } ?: "unknown", envelope.message.orEmpty())
                )
                data == null -> Result2.Failure(AppError.ApiBusiness("no_data", "Server returned success without data"))
                else -> Result2.Success(data.toInboxPage())
            }
        } catch (e: Throwable) {
            Result2.Failure(AppError.fromThrowable(e))
        }

    /**
     * Marks the listed messages read; with no ids, every message (of [messageType] when given).
     * Returns how many messages the server changed.
     */
    suspend fun markRead(msgBizIds: List<String>?, messageType: String? = null): Result2<Int> =
        try {
            val envelope = httpClient.post("api/v1/messages/read") {
                contentType(ContentType.Application.Json)
                setBody(MarkReadBody(msgBizIds = msgBizIds, messageType = messageType))
            }.body<MarkReadEnvelope>()
            if (envelope.success) {
                Result2.Success(envelope.data?.readCount ?: 0)
            } else {
                Result2.Failure(
                    AppError.ApiBusiness(envelope.code?.takeIf { it.isNotBlank() } ?: "unknown", envelope.message.orEmpty())
                )
            }
        } catch (e: Throwable) {
            Result2.Failure(AppError.fromThrowable(e))
        }
}
