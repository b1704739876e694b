package community

import gk.Mutex
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.encodeURLPath
import io.ktor.serialization.JsonConvertException
import java.nio.channels.UnresolvedAddressException
import app.share.result.AppError
import app.share.result.Result2

class CommunityRepository(
    private val api: HttpClient,
    private val storage: Mutex,
    private val cache: MutableMap<String, Cached<List<PublicPlaylist>>> = mutableMapOf(),
) : CommunityService, ReportHandler {

    // ===========================================================
    // 歌曲举报
    // ===========================================================

    override suspend fun reportSong(
        songId: String,
        reasons: List<String>,
        detail: String?,
    ): Result2<CommunityReportResult> {
        val target = ReportTarget2.Song
        // Validation runs before any request, so an invalid report returns its error without
        // touching the network.
        validateReport(target, songId, reasons, detail)?.let {
            return Result2.Failure(it)
        }
        return runCatching {
            // The selected reasons are split into content-violation and quality-issue lists for
            // the two body fields.
            val (contentViolations, qualityIssues) = ReportReasons.splitSelections(
                target = target,
                reasons = reasons,
            )
            // The song id is path-encoded so characters such as "/" stay inside one path segment.
            val response = api.post("api/v1/community/songs/${songId.encodeURLPath()}/reports") {
                contentType(ContentType.Application.Json)
                // The detail is trimmed and cut to 200 characters, and becomes null if nothing is
                // left. For example, "  hi  " is sent as "hi", and "   " is sent as null.
                setBody(
                    ReportBody(
                        contentViolations = toSerializableList(contentViolations),
                        qualityIssues = toSerializableList(qualityIssues),
                        detail = detail?.trim()?.take(200)?.takeIf { it.isNotEmpty() },
                    )
                )
            }
            val envelope: ReportEnvelope = response.body()
            if (!envelope.success) {
                // This return leaves reportSong itself, not just the runCatching block. A missing
                // or blank code becomes "unknown".
                return Result2.Failure(
                    AppError.ApiBusiness(
                        code = envelope.code?.ifBlank { "unknown" } ?: "unknown",
                        message = envelope.message ?: "",
                    )
                )
            }
            // A reply marked success but carrying no data is still treated as a failure.
            val data = envelope.data ?: return Result2.Failure(
                AppError.ApiBusiness("no_data", "Server returned success without data"),
            )
            Result2.Success(data.toResult())
        }.getOrElse { e ->
            when (e) {
                is ClientRequestException -> if (e.response.status == HttpStatusCode.Unauthorized) {
                    // A 401 response maps to UnauthorizedError and its body is never read.
                    Result2.Failure(AppError.UnauthorizedError())
                } else {
                    // Reading the error body can fail too. In that case, or when the body is
                    // blank, the exception message is used.
                    val body = runCatching { e.response.bodyAsText() }.getOrNull()
                    Result2.Failure(
                        AppError.HttpError(
                            code = e.response.status.value,
                            message = body?.takeIf { it.isNotBlank() } ?: (e.message ?: ""),
                            cause = e,
                        )
                    )
                }
                is ServerResponseException -> Result2.Failure(
                    AppError.HttpError(
                        code = e.response.status.value,
                        message = e.message ?: "",
                        cause = e,
                    )
                )
                is UnresolvedAddressException -> Result2.Failure(
                    AppError.NetworkError(message = e.message ?: "", cause = e)
                )
                is JsonConvertException -> Result2.Failure(
                    AppError.UnknownError("JSON 解析失败: ${e.message}", e)
                )
                else -> Result2.Failure(AppError.PlaylistErrorMapper.map(e))
            }
        }
    }

    // ===========================================================
    // 收藏
    // ===========================================================

    suspend fun fetchCollections(songId: String): Result2<CollectionStatus> = runCatching {
        // This is a POST with no body; the song id alone identifies the request.
        val response = api.post("api/v1/community/songs/${songId.encodeURLPath()}/collections")
        val envelope: CollectionEnvelope = response.body()
        if (!envelope.success) {
            return Result2.Failure(
                AppError.ApiBusiness(
                    code = envelope.code?.ifBlank { "unknown" } ?: "unknown",
                    message = envelope.message ?: "",
                )
            )
        }
        // As in reportSong, success without data is returned as a "no_data" failure.
        val data = envelope.data ?: return Result2.Failure(
            AppError.ApiBusiness("no_data", "Server returned success without data"),
        )
        Result2.Success(CollectionStatus(collected = data.collected))
    }.getOrElse { e ->
        when (e) {
            is ClientRequestException -> if (e.response.status == HttpStatusCode.Unauthorized) {
                Result2.Failure(AppError.UnauthorizedError())
            } else {
                val body = runCatching { e.response.bodyAsText() }.getOrNull()
                Result2.Failure(
                    AppError.HttpError(
                        code = e.response.status.value,
                        message = body?.takeIf { it.isNotBlank() } ?: (e.message ?: ""),
                        cause = e,
                    )
                )
            }
            is ServerResponseException -> Result2.Failure(
                AppError.HttpError(
                    code = e.response.status.value,
                    message = e.message ?: "",
                    cause = e,
                )
            )
            is UnresolvedAddressException -> Result2.Failure(
                AppError.NetworkError(message = e.message ?: "", cause = e)
            )
            is JsonConvertException -> Result2.Failure(
                AppError.UnknownError("JSON 解析失败: ${e.message}", e)
            )
            else -> Result2.Failure(AppError.PlaylistErrorMapper.map(e))
        }
    }

}
