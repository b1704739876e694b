package community

import bj.delete
import bj.post
import net.jalvovia.bodyAsText
import fj.HttpStatusCode
import fj.encodeURLPathPart
import gk.Mutex
import content.convert.JsonConvertException
import pi.HttpClient
import qi.body
import app.share.result.AppError
import app.share.result.Result2
import vi.ClientRequestException
import vi.ServerResponseException
import java.nio.channels.UnresolvedAddressException

class CommunityRepository(
    private val api: HttpClient,
    private val storage: Mutex,
    private val cache: Map<*, *>
) : CommunityService, ReportHandler {

    // Adds (POST) or removes (DELETE) the like on a comment and maps the server reply.
    suspend fun toggleLike(commentId: String, isLike: Boolean): Result2<LikeStatus, AppError> = try {
        // The id is percent-encoded as one path segment, so a slash or other reserved character in
        // it cannot change the route.
        val path = "api/v1/community/comments/${commentId.encodeURLPathPart()}/likes"
        val response: LikeEnvelope = if (isLike) api.post(path).body() else api.delete(path).body()
        if (!response.success) {
            // A missing or blank server code becomes "unknown", so a business failure always
            // carries a non-empty code.
            val code = response.code?.takeIf { it.isNotBlank() } ?: "unknown"
            val msg = response.message.orEmpty()
            Result2.Failure(AppError.ApiBusiness(code, msg))
        } else {
            val data = response.data
            // A success flag with null data is reported as a failure, never as an empty success.
            if (data == null) Result2.Failure(AppError.ApiBusiness("no_data", "Server returned success without data"))
            else Result2.Success(data.toLikeStatus())
        }
    } catch (e: ClientRequestException) {
        // Only 401 maps to UnauthorizedError; every other client status keeps its numeric value
        // and the server's message.
        if (e.response.status == HttpStatusCode.Unauthorized) Result2.Failure(AppError.UnauthorizedError())
        else {
            // Prefer the server's error body; fall back to the exception message when it is blank.
            val serverMsg = runCatching { e.response.bodyAsText() }.getOrNull().orEmpty().ifBlank { e.message.orEmpty() }
            Result2.Failure(AppError.HttpError(e.response.status.value, serverMsg, e))
        }
    } catch (e: ServerResponseException) {
        Result2.Failure(AppError.HttpError(e.response.status.value, e.message.orEmpty(), e))
    } catch (e: UnresolvedAddressException) {
        Result2.Failure(AppError.NetworkError(e.message.orEmpty(), e))
    } catch (e: JsonConvertException) {
        Result2.Failure(AppError.UnknownError("JSON 解析失败: ${e.message}", e))
    } catch (e: Throwable) {
        // Must stay the last catch, or it would absorb the specific cases above.
        Result2.Failure(AppError.toAppError(e))
    }
    suspend fun setLike(songId: String, like: Boolean) = if (like) likeSong(songId) else dislikeSong(songId)
    suspend fun setReplyLike(commentId: String, like: Boolean) = if (like) likeReply(commentId) else dislikeReply(commentId)
}
