package community

import app.share.result.AppError
import app.share.result.Result2
import fj.b_2
import gk.Mutex
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.JsonConvertException
import java.nio.channels.UnresolvedAddressException

// Community API requests. Each fetches a JSON envelope and maps the outcome
// to a success page or a typed error.
class CommunityRepository(
    private val client: HttpClient,
    private val mutex: Mutex,
    private val its: Map<*, *>
) : CommunityService, ReportHandler {

    suspend fun listComments(
        songId: String,
        cursor: String?,
        limit: Int,
        sort: String
    ): Result2<CommentsPage> {
        try {
            val url = "api/v1/community/songs/" + b_2.p(songId) + "/comments"
            val listCommentsEnvelope = client.get(url) {
                parameter("sort", sort)
                parameter("limit", limit)
                // A null cursor sends no cursor parameter at all rather than an empty one.
                if (cursor != null) {
                    parameter("cursor", cursor)
                }
            }.body<ListCommentsEnvelope>()
            // Any failed envelope becomes ApiBusiness. A null or blank code becomes "unknown" and
            // a null message becomes "", so code "  " with no message gives ("unknown", "").
            if (!listCommentsEnvelope.success) {
                var code = listCommentsEnvelope.code
                if (code == null) {
                    code = ""
                }
                val strOrEmpty = if (code.isBlank()) "unknown" else code
                var message = listCommentsEnvelope.message
                if (message == null) {
                    message = ""
                }
                return Result2.Failure(AppError.ApiBusiness(strOrEmpty, message))
            }
            // A success flag with null data is still reported as a failure, under the code
            // "no_data".
            val dataDto = listCommentsEnvelope.data
            return if (dataDto == null) Result2.Failure(AppError.ApiBusiness("no_data",
                "Server returned success without data")) else Result2.Success(dataDto.toUiModel())
        } catch (e: Throwable) {
            if (e is ClientRequestException) {
                val response = e.response
                // A 401 maps straight to UnauthorizedError, carrying no status or body, and the
                // response text is never read.
                if (response.status == HttpStatusCode.Unauthorized) {
                    return Result2.Failure(AppError.UnauthorizedError())
                }
                // Prefer the response body as the error text, else the exception message.
                var body = runCatching { response.bodyAsText() }.getOrNull()
                // A failed body read is treated the same as an empty body, so the exception
                // message is used instead.
                if (body == null) {
                    body = ""
                }
                val status = response.status.value
                if (body.isBlank()) {
                    body = e.message ?: ""
                }
                return Result2.Failure(AppError.HttpError(status, body, e))
            }
            if (e is ServerResponseException) {
                // Server errors carry only the exception message; the response body is not read
                // here.
                return Result2.Failure(AppError.HttpError(e.response.status.value, e.message ?: "", e))
            }
            // Only unresolved hosts become NetworkError; other I/O failures fall through to
            // fromThrowable.
            if (e is UnresolvedAddressException) {
                return Result2.Failure(AppError.NetworkError(e.message ?: "", e))
            }
            // The message is appended as-is, so a null message yields the text "null" after the
            // prefix.
            if (e is JsonConvertException) {
                return Result2.Failure(AppError.UnknownError("JSON \u89e3\u6790\u5931\u8d25: " + e.message, e))
            }
            // Anything not matched above goes through the shared fromThrowable mapping.
            return Result2.Failure(AppError.fromThrowable(e))
        }
    }

    /**
     * Same envelope and error mapping as listComments, but with no sort parameter.
     */
    suspend fun listReplies(
        commentId: String,
        cursor: String?,
        limit: Int
    ): Result2<RepliesPage> {
        try {
            val url = "api/v1/community/comments/" + b_2.p(commentId) + "/replies"
            val listRepliesEnvelope = client.get(url) {
                parameter("limit", limit)
                if (cursor != null) {
                    parameter("cursor", cursor)
                }
            }.body<ListRepliesEnvelope>()
            if (!listRepliesEnvelope.success) {
                var code = listRepliesEnvelope.code
                if (code == null) {
                    code = ""
                }
                val strOrEmpty = if (code.isBlank()) "unknown" else code
                var message = listRepliesEnvelope.message
                if (message == null) {
                    message = ""
                }
                return Result2.Failure(AppError.ApiBusiness(strOrEmpty, message))
            }
            val dataDto = listRepliesEnvelope.data
            return if (dataDto == null) Result2.Failure(AppError.ApiBusiness("no_data",
                "Server returned success without data")) else Result2.Success(dataDto.toRepliesPage())
        } catch (e: Throwable) {
            if (e is ClientRequestException) {
                val response = e.response
                if (response.status == HttpStatusCode.Unauthorized) {
                    return Result2.Failure(AppError.UnauthorizedError())
                }
                // Prefer the response body as the error text, else the exception message.
                var body = runCatching { response.bodyAsText() }.getOrNull()
                if (body == null) {
                    body = ""
                }
                val status = response.status.value
                if (body.isBlank()) {
                    body = e.message ?: ""
                }
                return Result2.Failure(AppError.HttpError(status, body, e))
            }
            if (e is ServerResponseException) {
                return Result2.Failure(AppError.HttpError(e.response.status.value, e.message ?: "", e))
            }
            if (e is UnresolvedAddressException) {
                return Result2.Failure(AppError.NetworkError(e.message ?: "", e))
            }
            if (e is JsonConvertException) {
                return Result2.Failure(AppError.UnknownError("JSON \u89e3\u6790\u5931\u8d25: " + e.message, e))
            }
            return Result2.Failure(AppError.fromThrowable(e))
        }
    }
}
