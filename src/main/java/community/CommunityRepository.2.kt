package community

import app.share.result.AppError
import app.share.result.Result
import app.share.result.Result.Failure
import app.share.result.Result.Success
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.serialization.JsonConvertException
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement
import java.nio.channels.UnresolvedAddressException

class CommunityRepository(
  private val api: HttpClient,
  private val storage: Mutex,
  private val cache: Map<Any?, Any?>
) : SongCommunityRepository, WechatMusicShareSigner {
  override suspend fun generateLyrics(
    commentId: String,
    selections: List<ReportSelection>,
    otherText: String?
  ): Result<LyricsGenerationResult, AppError> {
    val target: ReportTarget = ReportTarget.Comment
    // Invalid input fails before any request is made.
    val validationError: AppError.ValidationError? = this.validateReport(target, commentId, selections, otherText)
    if (validationError != null) {
      return Failure(validationError)
    }
    return try {
      // Only the reasons are sent; the second part of the split is dropped here.
      val (reasons: List<ReportReason>, _) = ReportReasons.splitSelections(target, selections)
      val encodedReasons: List<JsonElement> = reasons.map {
        communityJson.encodeToJsonElement(
          ReportReasonWire(
            level1 = it.level1,
            level2 = it.level2
          )
        )
      }
      // An empty reason list is sent as null, not as an empty array, so the request carries no
      // selections at all.
      val selectionPayload: List<JsonElement>? = if (encodedReasons.isNotEmpty()) {
        encodedReasons
      } else null
      // The id is path-encoded so characters like "/" or "?" stay inside one segment and cannot
      // change the route.
      val response: HttpResponse = api.post("api/v1/community/comments/${commentId.encodeURLPathPart()}/reports") {
        contentType(ContentType.Application.Json)
        setBody(
          ReportRequestPayload(
            selections = selectionPayload,
            // trimmed, capped at 200 characters, omitted when empty
            otherText = otherText?.trim()?.take(200)?.takeIf { it.isNotEmpty() }
          )
        )
      }
      val envelope: ReportEnvelope = response.body()
      if (!envelope.success) {
        // A missing or blank code becomes "unknown"; a missing message becomes an empty string.
        return Failure(AppError.ApiBusinessError((envelope.code ?: "").ifBlank { "unknown" }, envelope.message ?: ""))
      }
      val data = envelope.data
      // A success flag without data is still a failure, reported with the code "no_data".
      if (data == null) {
        return Failure(
          AppError.ApiBusinessError("no_data", "Server returned success without data")
        )
      }
      Success(data.result)
    } catch (e: Throwable) {
      // Ktor throws ClientRequestException for 4xx and ServerResponseException for 5xx responses;
      // a 401 maps to UnauthorizedError and its body is never read.
      if (e is ClientRequestException) {
        if (e.response.status == HttpStatusCode.Unauthorized) {
          Failure(AppError.UnauthorizedError())
        } else {
          // prefer the server's error body, fall back to the exception message
          val body: String = runCatching { e.response.bodyAsText() }.getOrNull() ?: ""
          val code: Int = e.response.status.value
          val message: String = if (body.isBlank()) e.message ?: "" else body
          Failure(AppError.HttpError(code, message, e))
        }
      } else if (e is ServerResponseException) {
        // For 5xx the response body is not read; only the exception message is kept.
        Failure(AppError.HttpError(e.response.status.value, e.message ?: "", e))
      } else if (e is UnresolvedAddressException) {
        // Only unresolved host names map to NetworkError; other I/O failures fall through to
        // fromThrowable.
        Failure(AppError.NetworkError(e.message ?: "", e))
      } else if (e is JsonConvertException) {
        Failure(AppError.UnknownError("JSON 解析失败: ${e.message}", e))
      } else {
        Failure(AppError.fromThrowable(e))
      }
    }
  }

  override suspend fun handle(request: WechatMusicShareRequest): Result<String, AppError> {
    return try {
      val path: String = "api/v1/community/songs/${request.songId.encodeURLPathPart()}/shares/wechat-signature"
      val response: HttpResponse = api.post(path) {
        contentType(ContentType.Application.Json)
        setBody(
          WechatMusicShareSignatureRequest(
            landingUrl = request.landingUrl,
            singerName = request.singerName,
            hdAlbumThumbFileHash = request.hdAlbumThumbFileHash,
            thumbDataHash = request.thumbDataHash
          )
        )
      }
      // The envelope's toResult decides success or failure; the catch below maps errors the same
      // way as generateLyrics.
      response.body<WechatMusicShareSignatureEnvelope>().toResult()
    } catch (e: Throwable) {
      if (e is ClientRequestException) {
        if (e.response.status == HttpStatusCode.Unauthorized) {
          Failure(AppError.UnauthorizedError())
        } else {
          // prefer the server's error body, fall back to the exception message
          val body: String = runCatching { e.response.bodyAsText() }.getOrNull() ?: ""
          val code: Int = e.response.status.value
          val message: String = if (body.isBlank()) e.message ?: "" else body
          Failure(AppError.HttpError(code, message, e))
        }
      } else if (e is ServerResponseException) {
        Failure(AppError.HttpError(e.response.status.value, e.message ?: "", e))
      } else if (e is UnresolvedAddressException) {
        Failure(AppError.NetworkError(e.message ?: "", e))
      } else if (e is JsonConvertException) {
        Failure(AppError.UnknownError("JSON 解析失败: ${e.message}", e))
      } else {
        Failure(AppError.fromThrowable(e))
      }
    }
  }

}
