/*
 * Posts an empty JSON object to the creation-home enter endpoint and turns the outcome into a
 * Result2, catching every exception except cancellation. enter reads the body once as text,
 * derives a request id from the header or body, decodes a CreationHomeEnvelope, and maps business
 * failures, HTTP errors, unresolved hosts, JSON errors and anything else to distinct AppError
 * kinds. Client errors go through httpFailure, which singles out 401. All logging goes through
 * logInfo and logError, which swallow logger failures so that logging cannot change the returned
 * result.
 */
package music.create

import app.share.result.AppError
import app.share.result.Result2
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import app.logging.BillingLoggers
import app.logging.Logger
import app.network3.HttpClientFactory
import java.nio.channels.UnresolvedAddressException
import kotlin.coroutines.cancellation.CancellationException

class CreationHomeApi(
    private val httpClient: HttpClient,
) {
    private val logger: Logger = BillingLoggers.logger()

    suspend fun enter(): Result2<CreationHomeResult> {
        logInfo("enter: begin")
        try {
            val response = httpClient.post("api/v1/creation-home/enter") {
                contentType(ContentType.Application.Json)
                setBody("{}")
            }
            // The body is read as text once, and that one string feeds requestIdOf, the decoder
            // and the rawBody returned to the caller.
            val rawBody = response.bodyAsText()
            val requestId = requestIdOf(rawBody, response.headers)
            // A malformed or mismatched body makes this throw SerializationException, which is
            // reported through the JSON-error branch, so any request id already found is lost.
            val parsed = HttpClientFactory.json.decodeFromString(
                CreationHomeEnvelope.serializer(),
                rawBody,
            )
            if (!parsed.isSuccessful()) {
                // The elvis only skips null, so a blank error_code still wins over code:
                // error_code "" with code "E2" yields "unknown", while error_code null with code
                // "E2" yields "E2".
                val code = (parsed.error_code ?: parsed.code).orEmpty().ifBlank { "unknown" }
                // message is used only when error_msg is null; an empty error_msg is kept as is.
                val message = parsed.error_msg ?: parsed.message.orEmpty()
                return Result2.Failure(AppError.ApiBusiness(code = code, message = message))
            }
            // A null data block falls back to a default CreationHomeData, and showCreationHome is
            // false whenever no templates result.
            val data = parsed.data ?: CreationHomeData()
            val section = data.toTemplatesSection()
            logInfo("enter: success templates=${section.templates.size} requestId=${requestId ?: "missing"}")
            return Result2.Success(
                CreationHomeResult(
                    showCreationHome = section.templates.isNotEmpty(),
                    templates = section.templates,
                    rawBody = rawBody,
                    requestId = requestId,
                )
            )
        } catch (t: ClientRequestException) {
            // Ktor raises ClientRequestException for 4xx statuses when the client validates
            // responses.
            return httpFailure(t.response, t)
        } catch (t: ServerResponseException) {
            // Server errors report the exception message rather than the response body.
            val body = runCatching { t.response.bodyAsText() }.getOrNull()
            val requestId = requestIdOf(body.orEmpty(), t.response.headers)
            logError("enter: http-error status=${t.response.status.value} requestId=${requestId ?: "missing"}")
            return Result2.Failure(
                AppError.HttpError(
                    status = t.response.status.value,
                    message = t.message.orEmpty(),
                    cause = t,
                )
            )
        } catch (t: UnresolvedAddressException) {
            // Only host-resolution failures reach this branch; other I/O errors fall through to
            // the generic Throwable branch.
            logError("enter: network-error ${t.message}")
            return Result2.Failure(AppError.NetworkError(message = t.message.orEmpty(), cause = t))
        } catch (t: JsonConvertException) {
            logError("enter: json-error ${t.message}")
            return Result2.Failure(AppError.UnknownError("JSON 解析失败: ${t.message}", t))
        } catch (t: SerializationException) {
            logError("enter: json-error ${t.message}")
            return Result2.Failure(AppError.UnknownError("JSON 解析失败: ${t.message}", t))
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            logError("enter: unknown-error ${t.message}")
            return Result2.Failure(AppError.from(t))
        }
    }

    /**
     * A 401 yields UnauthorizedError whatever the body says; other statuses yield HttpError
     * carrying the body text. An unreadable body becomes "", and a blank body falls back to the
     * exception message.
     */
    private suspend fun httpFailure(response: HttpResponse, cause: Throwable): Result2.Failure {
        val body = runCatching { response.bodyAsText() }.getOrDefault("")
        val requestId = requestIdOf(body, response.headers)
        logError("enter: http-error status=${response.status.value} requestId=${requestId ?: "missing"}")
        return if (response.status == HttpStatusCode.Unauthorized) {
            Result2.Failure(AppError.UnauthorizedError())
        } else {
            Result2.Failure(
                AppError.HttpError(
                    status = response.status.value,
                    message = body.ifBlank { cause.message.orEmpty() },
                    cause = cause,
                )
            )
        }
    }

    /**
     * runCatching discards any exception from the logger.
     */
    private fun logInfo(msg: String) {
        runCatching {
            logger.info("CreationHome", msg)
        }
    }

    private fun logError(msg: String) {
        runCatching {
            logger.error("CreationHome", msg)
        }
    }

    private companion object
}

/**
 * The request id of a creation-home response: the X-Request-Id header, else a top-level
 * "requestId" string in the body. Null when neither is present or the body is not JSON.
 */
private fun requestIdOf(rawBody: String, headers: Headers): String? =
    headers["X-Request-Id"]?.takeIf { it.isNotBlank() }
        ?: runCatching {
            (HttpClientFactory.json.parseToJsonElement(rawBody) as? JsonObject)
                ?.get("requestId")
                ?.jsonPrimitive
                ?.contentOrNull
        }.getOrNull()?.takeIf { it.isNotBlank() }
