/*
 * Fetches display content for a batch of song ids with one JSON POST and returns a Result2 keyed
 * by bizId. fetchContents cleans the id list, sends it, and passes the decoded envelope to
 * toResult, which turns an unsuccessful envelope into ApiBusiness and turns songs into snapshots.
 * Cancellation is rethrown, and other exceptions are mapped to AppError values. Logging goes
 * through wrappers that swallow logger failures.
 */
package song.content

import app.logging.BillingLoggers
import app.logging.Logger
import app.share.result.AppError
import app.share.result.Result2
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import java.nio.channels.UnresolvedAddressException
import java.util.concurrent.CancellationException

/** 曲库展示内容仓库：从服务端批量拉取曲目展示内容。 */
class SongContentRepo(
    private val httpClient: HttpClient,
    private val logger: Logger = BillingLoggers.auth
) : SongContentRepository {
    /**
     * Logger exceptions are caught and discarded, so logging cannot change the fetch outcome.
     */
    private fun logInfo(message: String) {
        runCatching { logger.info(LOG_TAG, message) }
    }

    private fun logDebug(message: String) {
        runCatching { logger.debug(LOG_TAG, message) }
    }

    /**
     * 拉取曲目展示内容：
     * - 输入 bizId 列表
     * - 服务端返回每条曲目的展示内容
     *
     * @param bizIds biz_id 列表
     * @return 成功时返回 bizId -> [SongContentSnapshot]
     */
    override suspend fun fetchContents(
        bizIds: List<String>
    ): Result2<Map<String, SongContentSnapshot>> {
        // Blank ids are dropped and duplicates are collapsed in first-seen order, so ["a", "",
        // "a", "b"] sends ["a", "b"].
        val uniqueIds = bizIds
            .filter { it.isNotBlank() }
            .distinct()
        logInfo("fetch: begin, count=${uniqueIds.size}")
        // An empty cleaned list returns an empty success without any network call.
        if (uniqueIds.isEmpty()) {
            return Result2.Success(emptyMap())
        }
        val result = try {
            val response = httpClient.post("api/v1/song/batch-get-for-display") {
                contentType(ContentType.Application.Json)
                setBody(SongContentRequest(songIds = uniqueIds))
            }
            val envelope = response.body<SongContentEnvelope>()
            envelope.toResult()
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            e.withAppError()
        } catch (e: ServerResponseException) {
            Result2.Failure(
                AppError.HttpError(
                    status = e.response.status.value,
                    message = e.message.orEmpty(),
                    cause = e
                )
            )
        } catch (e: UnresolvedAddressException) {
            // A host name that cannot be resolved is reported as a NetworkError rather than an
            // HTTP error.
            Result2.Failure(
                AppError.NetworkError(
                    message = e.message.orEmpty(),
                    cause = e
                )
            )
        } catch (e: JsonConvertException) {
            Result2.Failure(
                AppError.UnknownError(
                    "JSON parsing failed: ${e.message}",
                    e
                )
            )
        } catch (e: Throwable) {
            Result2.Failure(
                AppError.fromThrowable(e)
            )
        }
        // The success count can be lower than the number of ids sent when the server omits songs
        // or sends blank bizIds; a failure logs only the error class name.
        when (result) {
            is Result2.Success -> logInfo("fetch: success, count=${result.value.size}")
            is Result2.Failure -> logDebug("fetch: failed, error=${result.error::class.simpleName}")
        }
        return result
    }

    /**
     * 处理 ResponseException：
     * - 401 走 UnauthorizedError
     * - 其他落 HttpError
     */
    private suspend fun ResponseException.withAppError(): Result2.Failure {
        // Returns without reading the response body.
        if (response.status == HttpStatusCode.Unauthorized) {
            return Result2.Failure(AppError.UnauthorizedError())
        }
        // If reading the body throws, the result is null. A missing or blank body falls back to
        // the exception message, and then to an empty string.
        val body = runCatching { response.bodyAsText() }.getOrNull()
        val detail = body.orEmpty().ifBlank { message ?: "" }
        return Result2.Failure(
            AppError.HttpError(
                status = response.status.value,
                message = detail,
                cause = this
            )
        )
    }

    /**
     * 将服务端响应 Envelope 转为 Result2：
     * - success=false 走 ApiBusiness
     * - success=true 返回 bizId -> 展示内容（轻量快照）
     */
    private fun SongContentEnvelope.toResult(): Result2<Map<String, SongContentSnapshot>> {
        if (!success) {
            // A missing or blank errorCode becomes "unknown", so the business error always carries
            // a code.
            val code = errorCode.orEmpty().ifBlank { "unknown" }
            val message = errorMsg.orEmpty()
            return Result2.Failure(
                AppError.ApiBusiness(
                    code = code,
                    message = message
                )
            )
        }
        // Null data or a null song list gives an empty success map. When bizIds repeat, associate
        // keeps the last song.
        val songList = data?.songs.orEmpty()
        val resultMap = songList
            .filter { it.bizId.isNotBlank() }
            .associate { song ->
                song.bizId to song.toSnapshot()
            }
        return Result2.Success(resultMap)
    }

    companion object {
        private const val LOG_TAG: String = "SongContentRepo"
    }
}
