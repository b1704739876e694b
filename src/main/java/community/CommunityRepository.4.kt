package community

import app.share.result.AppError
import app.share.result.Result2
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import java.nio.channels.UnresolvedAddressException
import storage.StorageProvider

class CommunityRepository(
    private val api: HttpClient,
    private val storage: StorageProvider,
    private val cache: Map<String, Any?>,
) : CommunityService, ReportHandler {
    /**
     * Every outcome, including transport and parse errors, is returned as a Result2 rather than
     * thrown.
     */
    suspend fun deleteComment(commentId: String): Result2<PrivacyScripts> {
        return try {
            // Encoding keeps an id that contains "/" or "?" inside a single path segment.
            val response = api.delete("api/v1/community/comments/" + commentId.encodeURLPathPart())
            val envelope = response.body<DeleteCommentEnvelope>()

            // A missing or blank code becomes "unknown", so callers always get a non-empty code.
            if (!envelope.success) {
                return Result2.Failure(AppError.ApiBusiness(
                    code = envelope.code.orEmpty().ifBlank { "unknown" },
                    message = envelope.message.orEmpty()
                ))
            }

            // A response with success=true but no data is still reported as a failure, not an
            // empty success.
            val data = envelope.data
                ?: return Result2.Failure(AppError.ApiBusiness("no_data", "Server returned success without data"))

            Result2.Success(PrivacyScripts(deleted = data.deletedCount))
        } catch (e: ClientRequestException) {
            // Checked before the generic 4xx branch, so a 401 becomes UnauthorizedError instead of
            // HttpError.
            if (e.response.status == HttpStatusCode.Unauthorized) {
                return Result2.Failure(AppError.UnauthorizedError())
            }
            // Reading the error body can itself fail. In that case, or when the body is blank, the
            // exception message is used instead.
            val text = runCatching { e.response.bodyAsText() }.getOrNull().orEmpty()
            Result2.Failure(AppError.HttpError(e.response.status.value, text.ifBlank { e.message.orEmpty() }, e))
        } catch (e: ServerResponseException) {
            // For 5xx responses only the exception message is kept, and the body is not read.
            Result2.Failure(AppError.HttpError(e.response.status.value, e.message.orEmpty(), e))
        } catch (e: UnresolvedAddressException) {
            Result2.Failure(AppError.NetworkError(e.message.orEmpty(), e))
        } catch (e: hj.e_2) {
            Result2.Failure(AppError.UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (t: Throwable) {
            // Anything not matched above goes through fromThrowable, so this catch must stay last.
            Result2.Failure(AppError.fromThrowable(t))
        }
    }

     suspend fun dislikeSong2(songId: String): Result2<DislikeStatus> {
        return try {
            val response = api.post("api/v1/community/songs/" + songId.encodeURLPathPart() + "/dislikes") {
                contentType(ContentType.Application.Json)
                // The id travels only in the path, and the body is always an empty JSON object.
                setBody("{}")
            }
            val envelope = response.body<DislikeEnvelope>()
            if (!envelope.success) {
                return Result2.Failure(AppError.ApiBusiness(
                    code = envelope.code.orEmpty().ifBlank { "unknown" },
                    message = envelope.message.orEmpty()
                ))
            }
            val data = envelope.data
                ?: return Result2.Failure(AppError.ApiBusiness("no_data", "Server returned success without data"))
            Result2.Success(DislikeStatus(liked = data.disliked))
        } catch (e: ClientRequestException) {
            if (e.response.status == HttpStatusCode.Unauthorized) {
                return Result2.Failure(AppError.UnauthorizedError())
            }
            val text = runCatching { e.response.bodyAsText() }.getOrNull().orEmpty()
            Result2.Failure(AppError.HttpError(e.response.status.value, text.ifBlank { e.message.orEmpty() }, e))
        } catch (e: ServerResponseException) {
            Result2.Failure(AppError.HttpError(e.response.status.value, e.message.orEmpty(), e))
        } catch (e: UnresolvedAddressException) {
            Result2.Failure(AppError.NetworkError(e.message.orEmpty(), e))
        } catch (e: hj.e_2) {
            Result2.Failure(AppError.UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (t: Throwable) {
            Result2.Failure(AppError.fromThrowable(t))
        }
     }

}
