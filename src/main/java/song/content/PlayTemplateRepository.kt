/*
 * Fetches one play template's detail over HTTP and turns every outcome into a Result2 rather than
 * throwing; only CancellationException escapes. The envelope's success flag, the HTTP status, an
 * unresolved address and JSON errors each select an AppError variant. The logger is wrapped in
 * runCatching, so a failing logger cannot change the result.
 */
package song.content

import app.share.result.AppError
import app.share.result.Result2
import io.ktor.serialization.JsonConvertException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import app.logging.BillingLoggers
import app.logging.Logger
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import java.nio.channels.UnresolvedAddressException
import java.util.concurrent.CancellationException

class PlayTemplateRepository(
    private val httpClient: HttpClient,
    private val logger: Logger,
) : EditTypeMapper {
    constructor(httpClient: HttpClient) : this(httpClient, BillingLoggers.defaultLogger())

    companion object {
        private const val TAG = "PlayTemplateRepo"
    }

    private fun logInfo(message: String) {
        runCatching { logger.info(TAG, message) }
    }

    private fun logWarning(message: String) {
        runCatching { logger.warning(TAG, message) }
    }

    override suspend fun fetchDetail(templateBizId: String): Result2<PlayTemplateDetail?> {
        val id = templateBizId.trim()
        logInfo("fetchDetail: begin")
        // A blank id, such as "  " trimming to "", returns Success(null) with no request, and only
        // the begin line is logged.
        if (id.isEmpty()) {
            return Result2.Success(null)
        }
        val result: Result2<PlayTemplateDetail?> = try {
            val response = httpClient.get("api/v1/play-templates/$id")
            val envelope: PlayTemplateEnvelope = response.body()
            if (!envelope.isSuccess) {
                // The code prefers code, then errorCode, then "unknown"; for example, code=" "
                // with errorCode=null gives "unknown".
                val code = envelope.code?.takeIf { it.isNotBlank() }.orEmpty()
                    .ifBlank { envelope.errorCode.orEmpty().ifBlank { "unknown" } }
                // The message prefers message, then errorMsg, and is otherwise empty.
                val message = envelope.message?.takeIf { it.isNotBlank() }.orEmpty()
                    .ifBlank { envelope.errorMsg.orEmpty() }
                Result2.Failure(AppError.ApiBusiness(code, message))
            } else {
                // A successful envelope with null data also yields Success(null), matching the
                // blank-id case.
                Result2.Success(envelope.data?.toDetail())
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation propagates instead of becoming a Failure.
            throw e
        } catch (e: ClientRequestException) {
            // A 401 maps to UnauthorizedError; any other 4xx becomes HttpError carrying the status
            // code.
            if (e.response.status == HttpStatusCode.Unauthorized) {
                Result2.Failure(AppError.UnauthorizedError())
            } else {
                // Prefer the response body as the error message, falling back to the exception message.
                val body = runCatching { e.response.bodyAsText() }.getOrNull().orEmpty()
                val msg = body.ifBlank { e.message ?: "" }
                Result2.Failure(AppError.HttpError(e.response.status.value, msg, e))
            }
        } catch (e: ServerResponseException) {
            Result2.Failure(AppError.HttpError(e.response.status.value, e.message ?: "", e))
        } catch (e: UnresolvedAddressException) {
            // An unresolvable host maps to NetworkError.
            Result2.Failure(AppError.NetworkError(e.message ?: "", e))
        } catch (e: JsonConvertException) {
            Result2.Failure(AppError.UnknownError("JSON parsing failed: ${e.message}", e))
        } catch (e: Throwable) {
            // Any other throwable, including Errors, goes to PlaylistErrorMapper.
            Result2.Failure(AppError.PlaylistErrorMapper.map(e))
        }
        // Logs only the outcome: whether a detail exists, or the error's class name.
        when (result) {
            is Result2.Success -> logInfo("fetchDetail: success, hasDetail=${result.value != null}")
            is Result2.Failure -> logWarning("fetchDetail: failed, error=${result.error::class.simpleName}")
        }
        return result
    }
}
