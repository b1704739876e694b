package community

import gk.Mutex
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.serialization.JsonConvertException
import java.nio.channels.UnresolvedAddressException
import app.share.result.AppError
import app.share.result.Result2

class CommunityRepository(
    private val api: HttpClient,
    private val storage: Mutex,
    private val cache: Map<*, *>,
) : CommunityService, ReportHandler {

    suspend fun addComment(songId: String, content: String): Result2<CommunityComment> {
        // Validation runs before any request, so over-limit text never reaches the network.
        if (!TextLengthCounter.isWithinLimit(content)) {
            return Result2.Failure(
                AppError.ValidationError("content", "Comment content must not exceed 300 characters")
            )
        }
        return try {
            val resp = api.preparePost {
                // Encoding keeps an id containing "/" or spaces inside a single path segment
                // instead of splitting the route.
                url("api/v1/community/songs/${songId.encodeURLPathPart()}/comments")
                contentType(ContentType.Application.Json)
                setBody(PostCommentBody(content = content))
            }.execute()

            val envelope = resp.body<PostCommentEnvelope>()
            // A reply with success false is a business failure even over HTTP 200; a blank code
            // becomes "unknown" so callers always get a non-empty code.
            if (!envelope.success) {
                return Result2.Failure(
                    AppError.ApiBusiness(
                        code = envelope.code.orEmpty().ifBlank { "unknown" },
                        detail = envelope.message.orEmpty(),
                    )
                )
            }
            val data = envelope.data
                ?: return Result2.Failure(
                    AppError.ApiBusiness("no_data", "Server returned success without data")
                )
            Result2.Success(data.toDomain())
        } catch (e: ClientRequestException) {
            // A 401 maps to UnauthorizedError before the body is read, so auth handling does not
            // depend on what the server sends back.
            if (e.response.status == HttpStatusCode.Unauthorized) {
                return Result2.Failure(AppError.UnauthorizedError())
            }
            // Prefer the error body; fall back to the exception message when it is empty or unreadable.
            val responseText = runCatching { e.response.bodyAsText() }.getOrNull().orEmpty()
            Result2.Failure(
                AppError.HttpError(
                    status = e.response.status.value,
                    message = responseText.ifBlank { e.message.orEmpty() },
                    cause = e,
                )
            )
        } catch (e: ServerResponseException) {
            // Unlike 4xx, the 5xx body is not read; only the exception message is kept.
            Result2.Failure(
                AppError.HttpError(
                    status = e.response.status.value,
                    message = e.message.orEmpty(),
                    cause = e,
                )
            )
        } catch (e: UnresolvedAddressException) {
            // A host name that cannot be resolved is reported as a network error, separate from
            // HTTP failures.
            Result2.Failure(AppError.NetworkError(message = e.message.orEmpty(), cause = e))
        } catch (e: JsonConvertException) {
            // A body that does not match the envelope lands here instead of in the generic handler
            // below.
            Result2.Failure(
                AppError.UnknownError(
                    message = "JSON 解析失败: ${e.message}",
                    cause = e,
                )
            )
        } catch (e: Throwable) {
            Result2.Failure(AppError.fromThrowable(e))
        }
    }

    suspend fun addReply(commentId: String, content: String): Result2<CommunityReply> {
        if (!TextLengthCounter.isWithinLimit(content)) {
            return Result2.Failure(
                AppError.ValidationError("content", "Reply content must not exceed 300 characters")
            )
        }
        return try {
            val resp = api.preparePost {
                url("api/v1/community/comments/${commentId.encodeURLPathPart()}/replies")
                contentType(ContentType.Application.Json)
                setBody(PostCommentBody(content = content))
            }.execute()
            val envelope = resp.body<PostReplyEnvelope>()
            if (!envelope.success) {
                return Result2.Failure(
                    AppError.ApiBusiness(
                        envelope.code.orEmpty().ifBlank { "unknown" },
                        envelope.message.orEmpty()
                    )
                )
            }
            val dto = envelope.data
                ?: return Result2.Failure(
                    AppError.ApiBusiness("no_data", "Server returned success without data")
                )
            // The parent id is taken from the request argument, so the reply is linked to the
            // comment it was posted to, whatever the response body carries.
            Result2.Success(dto.toUiModel(parentCommentId = commentId))
        } catch (e: ClientRequestException) {
            if (e.response.status == HttpStatusCode.Unauthorized) {
                return Result2.Failure(AppError.UnauthorizedError())
            }
            // Prefer the error body; fall back to the exception message when it is empty or unreadable.
            val responseText = runCatching { e.response.bodyAsText() }.getOrNull().orEmpty()
            Result2.Failure(
                AppError.HttpError(
                    status = e.response.status.value,
                    message = responseText.ifBlank { e.message.orEmpty() },
                    cause = e
                )
            )
        } catch (e: ServerResponseException) {
            Result2.Failure(AppError.HttpError(e.response.status.value, e.message.orEmpty(), e))
        } catch (e: UnresolvedAddressException) {
            Result2.Failure(AppError.NetworkError(message = e.message.orEmpty(), cause = e))
        } catch (e: JsonConvertException) {
            Result2.Failure(AppError.UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (e: Throwable) {
            Result2.Failure(AppError.fromThrowable(e))
        }
    }
}
