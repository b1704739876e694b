/*
 * Sends each of four credits calls as a JSON POST, decodes the reply as a CreditsEnvelope and
 * returns a Result2 instead of throwing. Each method follows the same path: build the body, decode
 * the envelope, fail with ApiBusiness when success is false or data is null, then map the payload
 * to a domain value. Thrown errors are sorted by type into unauthorized, HTTP, network, parse or
 * generic failures, while coroutine cancellation is rethrown. The class holds nothing but the
 * injected HttpClient, and the methods have no required call order.
 */
package billing

import app.billing2.CreditType
import app.billing2.CreditsOverview
import app.billing2.CreditsRecord
import app.billing2.DailyCreditsGrant
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import java.io.IOException
import java.nio.channels.UnresolvedAddressException
import java.util.concurrent.CancellationException
import app.share.result.AppError
import app.share.result.Result2

/**
 * HTTP client for the credits endpoints.
 *
 * Every request sends a JSON body; every response is wrapped in a [CreditsEnvelope]:
 * - `api/v1/credits/overview` — credits overview
 * - `api/v1/credits/records`  — paged record list for a credit type
 * - `api/v1/credits/query`    — current balance
 * - `api/v1/credits/grant`    — daily login grant
 */
class CreditsApiClient(
    private val httpClient: HttpClient,
) : CreditsApi {

    /**
     * Yields the overview or a Failure explaining why it could not be fetched. Any Throwable other
     * than cancellation is caught below and returned as a Failure.
     */
    override suspend fun fetchCreditsOverview(): Result2<CreditsOverview> {
        return try {
            val response = httpClient.post("api/v1/credits/overview") {
                // Requests without parameters still send an empty JSON body.
                setBody(EmptyBody)
                // The content type tells the serializer to encode EmptyBody as JSON, so the
                // request carries a JSON body rather than none.
                contentType(ContentType.Application.Json)
            }

            // Decoding happens here. A reply that does not match the envelope shape raises
            // JsonConvertException, which is returned below as a ParseError.
            val envelope: CreditsEnvelope<CreditsOverviewDto> = response.body()
            // A decoded reply with success false is a business rejection, not an HTTP error. A
            // null or blank errorCode such as "  " becomes "unknown", and a null errorMsg becomes
            // an empty message.
            if (!envelope.success) {
                return Result2.Failure(
                    AppError.ApiBusiness(
                        code = envelope.errorCode.orEmpty().ifBlank { "unknown" },
                        message = envelope.errorMsg.orEmpty(),
                    ),
                )
            }
            // success true with null data still fails under the fixed code "no_data", so callers
            // never get a Success without a value.
            val data = envelope.data ?: return Result2.Failure(
                AppError.ApiBusiness(code = "no_data", message = "Server returned success without data"),
            )
            Result2.Success(data.toDomain())
        } catch (e: ClientRequestException) {
            // A 401 maps to UnauthorizedError without reading the body, so callers can handle it
            // apart from other client errors.
            if (e.response.status == HttpStatusCode.Unauthorized) {
                return Result2.Failure(AppError.UnauthorizedError())
            }
            // Reading the error body can itself fail, and runCatching turns that into an empty
            // string. A blank body falls back to the exception message, e.g. a 404 with an empty
            // body yields HttpError(404, e.message).
            val body = runCatching { e.response.bodyAsText() }.getOrNull().orEmpty()
            Result2.Failure(AppError.HttpError(e.response.status.value, body.ifBlank { e.message ?: "" }, e))
        } catch (e: ServerResponseException) {
            // Server-side (5xx) errors keep the status code but carry only the exception message,
            // without reading the body.
            Result2.Failure(AppError.HttpError(e.response.status.value, e.message ?: "", e))
        } catch (e: UnresolvedAddressException) {
            Result2.Failure(AppError.NetworkError(e.message ?: "", e))
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpRequestTimeoutException) {
            Result2.Failure(AppError.NetworkError(e.message ?: "", e))
        } catch (e: IOException) {
            // Timeouts, unresolved hosts and other IO failures all become NetworkError, keeping
            // the original exception as the cause.
            Result2.Failure(AppError.NetworkError(e.message ?: "", e))
        } catch (e: JsonConvertException) {
            // The message is a fixed prefix followed by the converter's own message.
            Result2.Failure(AppError.ParseError("JSON \u89e3\u6790\u5931\u8d25: " + e.message, e))
        } catch (e: Throwable) {
            // Anything not matched above goes through AppError.fromThrowable. Branches are tried
            // in order, so this catch has to stay last.
            Result2.Failure(AppError.fromThrowable(e))
        }
    }

    /**
     * Fetches one page of records of the given credit type. The type is sent as its direction
     * value.
     */
    override suspend fun fetchCreditRecords(
        creditType: CreditType,
        pageIndex: Int,
        pageSize: Int,
    ): Result2<List<CreditsRecord>> {
        return try {
            val response = httpClient.post("api/v1/credits/records") {
                // pageIndex and pageSize go out unchanged as offset and size. For example,
                // pageIndex 2 and pageSize 20 send offset 2 and size 20, with no page-to-item
                // conversion here.
                setBody(
                    RecordsBody(
                        direction = creditType.direction,
                        offset = pageIndex,
                        size = pageSize,
                    ),
                )
                contentType(ContentType.Application.Json)
            }

            val envelope: CreditsEnvelope<List<CreditsRecordDto>> = response.body()
            if (!envelope.success) {
                return Result2.Failure(
                    AppError.ApiBusiness(
                        code = envelope.errorCode.orEmpty().ifBlank { "unknown" },
                        message = envelope.errorMsg.orEmpty(),
                    ),
                )
            }
            val data = envelope.data ?: return Result2.Failure(
                AppError.ApiBusiness(code = "no_data", message = "Server returned success without data"),
            )
            // Each DTO is mapped with toRecord, keeping server order. An empty list is a Success,
            // not a missing-data failure.
            Result2.Success(data.map { it.toRecord() })
        } catch (e: ClientRequestException) {
            if (e.response.status == HttpStatusCode.Unauthorized) {
                return Result2.Failure(AppError.UnauthorizedError())
            }
            val body = runCatching { e.response.bodyAsText() }.getOrNull().orEmpty()
            Result2.Failure(AppError.HttpError(e.response.status.value, body.ifBlank { e.message ?: "" }, e))
        } catch (e: ServerResponseException) {
            Result2.Failure(AppError.HttpError(e.response.status.value, e.message ?: "", e))
        } catch (e: UnresolvedAddressException) {
            Result2.Failure(AppError.NetworkError(e.message ?: "", e))
        } catch (e: CancellationException) {
            // Same rule as in the other methods: cancellation is rethrown rather than reported as
            // a Failure.
            throw e
        } catch (e: HttpRequestTimeoutException) {
            Result2.Failure(AppError.NetworkError(e.message ?: "", e))
        } catch (e: IOException) {
            Result2.Failure(AppError.NetworkError(e.message ?: "", e))
        } catch (e: JsonConvertException) {
            Result2.Failure(AppError.ParseError("JSON \u89e3\u6790\u5931\u8d25: " + e.message, e))
        } catch (e: Throwable) {
            Result2.Failure(AppError.fromThrowable(e))
        }
    }

    /**
     * Returns the current balance as the raw Long from data, with no mapping step.
     */
    override suspend fun queryCredits(): Result2<Long> {
        return try {
            val response = httpClient.post("api/v1/credits/query") {
                setBody(EmptyBody)
                contentType(ContentType.Application.Json)
            }

            // A JSON null in data reaches the "no_data" failure below, while a balance of 0 is
            // still a Success.
            val envelope: CreditsEnvelope<Long> = response.body()
            if (!envelope.success) {
                return Result2.Failure(
                    AppError.ApiBusiness(
                        code = envelope.errorCode.orEmpty().ifBlank { "unknown" },
                        message = envelope.errorMsg.orEmpty(),
                    ),
                )
            }
            val data = envelope.data ?: return Result2.Failure(
                AppError.ApiBusiness(code = "no_data", message = "Server returned success without data"),
            )
            Result2.Success(data)
        } catch (e: ClientRequestException) {
            if (e.response.status == HttpStatusCode.Unauthorized) {
                return Result2.Failure(AppError.UnauthorizedError())
            }
            val body = runCatching { e.response.bodyAsText() }.getOrNull().orEmpty()
            Result2.Failure(AppError.HttpError(e.response.status.value, body.ifBlank { e.message ?: "" }, e))
        } catch (e: ServerResponseException) {
            Result2.Failure(AppError.HttpError(e.response.status.value, e.message ?: "", e))
        } catch (e: UnresolvedAddressException) {
            Result2.Failure(AppError.NetworkError(e.message ?: "", e))
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpRequestTimeoutException) {
            Result2.Failure(AppError.NetworkError(e.message ?: "", e))
        } catch (e: IOException) {
            Result2.Failure(AppError.NetworkError(e.message ?: "", e))
        } catch (e: JsonConvertException) {
            Result2.Failure(AppError.ParseError("JSON \u89e3\u6790\u5931\u8d25: " + e.message, e))
        } catch (e: Throwable) {
            Result2.Failure(AppError.fromThrowable(e))
        }
    }

    /**
     * Requests the daily login grant. The activity code is fixed, so this method claims no other
     * activity.
     */
    override suspend fun grantDailyCredits(): Result2<DailyCreditsGrant> {
        return try {
            val response = httpClient.post("api/v1/credits/grant") {
                setBody(GrantBody(activityCode = "DAILY_LOGIN_ACTIVITY"))
                contentType(ContentType.Application.Json)
            }

            // The payload is decoded as DailyCreditsGrantDto and only turned into the domain type
            // after the success and data checks pass.
            val envelope: CreditsEnvelope<DailyCreditsGrantDto> = response.body()
            if (!envelope.success) {
                return Result2.Failure(
                    AppError.ApiBusiness(
                        code = envelope.errorCode.orEmpty().ifBlank { "unknown" },
                        message = envelope.errorMsg.orEmpty(),
                    ),
                )
            }
            val data = envelope.data ?: return Result2.Failure(
                AppError.ApiBusiness(code = "no_data", message = "Server returned success without data"),
            )
            Result2.Success(data.toDomain())
        } catch (e: ClientRequestException) {
            if (e.response.status == HttpStatusCode.Unauthorized) {
                return Result2.Failure(AppError.UnauthorizedError())
            }
            val body = runCatching { e.response.bodyAsText() }.getOrNull().orEmpty()
            // As in the other methods, the HTTP status is kept alongside either the error body or
            // the exception message.
            Result2.Failure(AppError.HttpError(e.response.status.value, body.ifBlank { e.message ?: "" }, e))
        } catch (e: ServerResponseException) {
            Result2.Failure(AppError.HttpError(e.response.status.value, e.message ?: "", e))
        } catch (e: UnresolvedAddressException) {
            Result2.Failure(AppError.NetworkError(e.message ?: "", e))
        } catch (e: CancellationException) {
            // Rethrowing here keeps a cancelled grant request from being reported as a failed
            // grant.
            throw e
        } catch (e: HttpRequestTimeoutException) {
            Result2.Failure(AppError.NetworkError(e.message ?: "", e))
        } catch (e: IOException) {
            Result2.Failure(AppError.NetworkError(e.message ?: "", e))
        } catch (e: JsonConvertException) {
            Result2.Failure(AppError.ParseError("JSON \u89e3\u6790\u5931\u8d25: " + e.message, e))
        } catch (e: Throwable) {
            Result2.Failure(AppError.fromThrowable(e))
        }
    }
}
