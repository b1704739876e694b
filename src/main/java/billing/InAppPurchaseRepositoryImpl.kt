/*
 * Exposes four in-app purchase server calls (plan list, single order status, paged order list,
 * subscription cancellation) as suspend functions that return Result2 instead of throwing. Each
 * method builds a GET or POST on a relative path, executes it through the shared HttpClient, and
 * decodes the body into an InAppPurchaseEnvelope. It then maps the envelope in a fixed order: a
 * false success flag gives ApiBusiness, success with null data gives ApiBusiness "no_data", and
 * anything else is converted from DTO to domain type. Thrown exceptions are translated by the same
 * catch chain in every method, except coroutine cancellation, which is rethrown. The only state is
 * the two constructor values, so calls are independent and may run in any order.
 */
package billing

import app.billing2.InAppPurchaseOrderStatus
import app.billing2.InAppPurchasePlan
import app.billing2.PlanType
import app.network3.LogRedactor
import app.share.result.AppError
import app.share.result.Result2
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

/**
 * The platform value is optional. When it is null, requests go out without the platform header
 * rather than failing.
 */
class InAppPurchaseRepositoryImpl(
    private val httpClient: HttpClient,
    private val platform: String?
) : InAppPurchaseRepository {
    override suspend fun getPlans(category: PlanType?): Result2<List<InAppPurchasePlan>> {
        return try {
            val requestBuilder = HttpRequestBuilder().apply {
                url("api/v1/inAppPurchase/planList")
                // The header is attached only when platform is non-null.
                platform?.let { header("X-Client-Platform", it) }
                // With a null category no query parameter is sent, so the server decides which
                // plans to return. Otherwise the category's value() string is sent.
                category?.let { parameter("category", it.value()) }
                method = HttpMethod.Get
            }

            // Executing the statement sends the request. body() below reads and deserializes the
            // response.
            val response = HttpStatement(requestBuilder, httpClient).execute()

            val envelope: InAppPurchaseEnvelope<List<InAppPurchasePlanDto>> =
                response.body()

            // The return exits the whole function from inside the try. A successful response still
            // carries a business-level failure flag that must be checked before data is trusted.
            if (!envelope.success) {
                // Error code example: null or "  " becomes "unknown", while "E42" is kept. The
                // message is passed through LogRedactor, a null result becomes "", and the text is
                // cut to its first 2048 characters, so a 5000-character message keeps only its
                // first 2048.
                return Result2.Failure(
                    AppError.ApiBusiness(
                        code = envelope.errorCode.orEmpty().ifBlank { "unknown" },
                        message = LogRedactor.redactText(envelope.errorMsg).orEmpty().take(2048)
                    )
                )
            }

            val data = envelope.data
            // success=true with no payload is still treated as a failure, so callers never receive
            // a Success holding null.
            if (data == null) {
                Result2.Failure(
                    AppError.ApiBusiness(
                        code = "no_data",
                        message = "Server returned success without data"
                    )
                )
            } else {
                Result2.Success(data.map { it.toDomain() })
            }
        } catch (e: ClientRequestException) {
            // Ktor raises ClientRequestException for 4xx responses when response validation is
            // enabled on the client. Only 401 is singled out, so callers can react to lost
            // authorization separately from other client errors.
            if (e.response.status == HttpStatusCode.Unauthorized) {
                Result2.Failure(
                    AppError.UnauthorizedError()
                )
            } else {
                Result2.Failure(
                    AppError.HttpError(
                        status = e.response.status.value,
                        message = "In-app purchase request failed"
                    )
                )
            }
        } catch (e: ServerResponseException) {
            // ServerResponseException covers 5xx responses and keeps the numeric status for the
            // caller.
            Result2.Failure(
                AppError.HttpError(
                    status = e.response.status.value,
                    message = "In-app purchase request failed"
                )
            )
        } catch (e: java.nio.channels.UnresolvedAddressException) {
            // UnresolvedAddressException extends IllegalArgumentException, not IOException.
            // Without this clause, a DNS failure would fall through to the final Throwable catch
            // and be reported as UnknownError instead of NetworkError.
            Result2.Failure(AppError.NetworkError("In-app purchase network unavailable"))
        } catch (e: kotlinx.coroutines.CancellationException) {
            // This must stay ahead of the Throwable catch. Otherwise cancelling the calling
            // coroutine would be swallowed and turned into a Failure result instead of
            // propagating.
            throw e
        } catch (e: io.ktor.client.plugins.HttpRequestTimeoutException) {
            // A timeout becomes a NetworkError that keeps the exception as its cause. A null
            // message is replaced with an empty string.
            Result2.Failure(
                AppError.NetworkError(
                    message = e.message ?: "",
                    cause = e
                )
            )
        } catch (e: java.io.IOException) {
            // Any other I/O failure, such as a dropped connection, also maps to NetworkError with
            // the original exception attached.
            Result2.Failure(
                AppError.NetworkError(
                    message = e.message.orEmpty(),
                    cause = e
                )
            )
        } catch (e: io.ktor.serialization.JsonConvertException) {
            // Raised when the body does not fit the expected envelope shape, for example when a
            // non-JSON error page is returned.
            Result2.Failure(AppError.UnknownError("In-app purchase response parsing failed"))
        } catch (e: Throwable) {
            // This is the catch-all for everything above. Its message is fixed, so the original
            // exception is not passed on.
            Result2.Failure(AppError.UnknownError("In-app purchase request failed"))
        }
    }

    /**
     * Looks up one order by its purchase number and maps the payload with toRecord. The error
     * handling matches getPlans clause for clause.
     */
    override suspend fun getOrderStatus(inAppPurchaseNo: String): Result2<InAppPurchaseOrderStatus> {
        return try {
            val request = HttpRequestBuilder().apply {
                // The order number is inserted as-is as the last path segment.
                url("api/v1/inAppPurchase/query/$inAppPurchaseNo")
                method = HttpMethod.Get
            }

            val response = HttpStatement(request, httpClient).execute()
            val envelope: InAppPurchaseEnvelope<InAppPurchaseOrderStatusDto> =
                response.body()

            if (!envelope.success) {
                return Result2.Failure(
                    AppError.ApiBusiness(
                        code = envelope.errorCode.orEmpty().ifBlank { "unknown" },
                        message = LogRedactor.redactText(envelope.errorMsg).orEmpty().take(2048)
                    )
                )
            }

            val data = envelope.data
            if (data == null) {
                Result2.Failure(
                    AppError.ApiBusiness(
                        code = "no_data",
                        message = "Server returned success without data"
                    )
                )
            } else {
                // Reaching this branch means success was true and data was non-null.
                Result2.Success(data.toRecord())
            }
        } catch (e: ClientRequestException) {
            if (e.response.status == HttpStatusCode.Unauthorized) {
                Result2.Failure(
                    AppError.UnauthorizedError()
                )
            } else {
                Result2.Failure(
                    AppError.HttpError(
                        status = e.response.status.value,
                        message = "In-app purchase request failed"
                    )
                )
            }
        } catch (e: ServerResponseException) {
            Result2.Failure(
                AppError.HttpError(
                    status = e.response.status.value,
                    message = "In-app purchase request failed"
                )
            )
        } catch (e: java.nio.channels.UnresolvedAddressException) {
            Result2.Failure(AppError.NetworkError("In-app purchase network unavailable"))
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Rethrown for the same reason as in getPlans, so cancellation of the caller keeps
            // working.
            throw e
        } catch (e: io.ktor.client.plugins.HttpRequestTimeoutException) {
            Result2.Failure(
                AppError.NetworkError(
                    message = e.message ?: "",
                    cause = e
                )
            )
        } catch (e: java.io.IOException) {
            Result2.Failure(
                AppError.NetworkError(
                    message = e.message.orEmpty(),
                    cause = e
                )
            )
        } catch (e: io.ktor.serialization.JsonConvertException) {
            Result2.Failure(AppError.UnknownError("In-app purchase response parsing failed"))
        } catch (e: Throwable) {
            Result2.Failure(AppError.UnknownError("In-app purchase request failed"))
        }
    }

    /**
     * Fetches one page of orders. The envelope payload is a wrapper object whose orders list is
     * mapped with toRecord.
     */
    override suspend fun getOrders(offset: Int, size: Int): Result2<List<InAppPurchaseOrderStatus>> {
        return try {
            val request = HttpRequestBuilder().apply {
                url("api/v1/inAppPurchase/list")
                // offset and size are sent unchanged as query parameters, so offset=20 with
                // size=10 asks the server for the third page of ten. No range check happens here.
                parameter("offset", offset)
                parameter("size", size)
                method = HttpMethod.Get
            }

            val response = HttpStatement(request, httpClient).execute()
            val envelope: InAppPurchaseEnvelope<OrderListDto> =
                response.body()

            if (!envelope.success) {
                return Result2.Failure(
                    AppError.ApiBusiness(
                        code = envelope.errorCode.orEmpty().ifBlank { "unknown" },
                        message = LogRedactor.redactText(envelope.errorMsg).orEmpty().take(2048)
                    )
                )
            }

            val data = envelope.data
            if (data == null) {
                Result2.Failure(
                    AppError.ApiBusiness(
                        code = "no_data",
                        message = "Server returned success without data"
                    )
                )
            } else {
                // An empty orders list gives Success(emptyList()). Paging callers can use that to
                // stop.
                Result2.Success(data.orders.map { it.toRecord() })
            }
        } catch (e: ClientRequestException) {
            if (e.response.status == HttpStatusCode.Unauthorized) {
                Result2.Failure(
                    AppError.UnauthorizedError()
                )
            } else {
                Result2.Failure(
                    AppError.HttpError(
                        status = e.response.status.value,
                        message = "In-app purchase request failed"
                    )
                )
            }
        } catch (e: ServerResponseException) {
            Result2.Failure(
                AppError.HttpError(
                    status = e.response.status.value,
                    message = "In-app purchase request failed"
                )
            )
        } catch (e: java.nio.channels.UnresolvedAddressException) {
            Result2.Failure(AppError.NetworkError("In-app purchase network unavailable"))
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Kept ahead of Throwable so a cancelled page load stops instead of reporting a
            // failure.
            throw e
        } catch (e: io.ktor.client.plugins.HttpRequestTimeoutException) {
            Result2.Failure(
                AppError.NetworkError(
                    message = e.message ?: "",
                    cause = e
                )
            )
        } catch (e: java.io.IOException) {
            Result2.Failure(
                AppError.NetworkError(
                    message = e.message.orEmpty(),
                    cause = e
                )
            )
        } catch (e: io.ktor.serialization.JsonConvertException) {
            Result2.Failure(AppError.UnknownError("In-app purchase response parsing failed"))
        } catch (e: Throwable) {
            Result2.Failure(AppError.UnknownError("In-app purchase request failed"))
        }
    }

    /**
     * Posts a cancellation for the given subscription id and returns the server's Boolean payload
     * as-is.
     */
    override suspend fun cancelSubscription(subscriptionBizId: String): Result2<Boolean> {
        return try {
            val body = CancelSubscriptionBody(subscriptionBizId = subscriptionBizId)
            val request = HttpRequestBuilder().apply {
                url("api/v1/inAppPurchase/cancelSubscription")
                // Declaring JSON lets the client's content negotiation serialize the
                // CancelSubscriptionBody object. Without a matching converter, setBody with a
                // plain object would fail at send time.
                contentType(ContentType.Application.Json)
                setBody(body)
                method = HttpMethod.Post
            }

            val response = HttpStatement(request, httpClient).execute()
            val envelope: InAppPurchaseEnvelope<Boolean> =
                response.body()

            if (!envelope.success) {
                return Result2.Failure(
                    AppError.ApiBusiness(
                        code = envelope.errorCode.orEmpty().ifBlank { "unknown" },
                        message = LogRedactor.redactText(envelope.errorMsg).orEmpty().take(2048)
                    )
                )
            }
            // An envelope with success=true but data=false still yields Success(false), so callers
            // must inspect the value and not only the result type.
            val data = envelope.data
            if (data == null) {
                Result2.Failure(AppError.ApiBusiness("no_data", "Server returned success without data"))
            } else {
                Result2.Success(data)
            }
        } catch (e: ClientRequestException) {
            if (e.response.status == HttpStatusCode.Unauthorized) {
                Result2.Failure(
                    AppError.UnauthorizedError()
                )
            } else {
                Result2.Failure(
                    AppError.HttpError(
                        status = e.response.status.value,
                        message = "In-app purchase request failed"
                    )
                )
            }
        } catch (e: ServerResponseException) {
            Result2.Failure(
                AppError.HttpError(
                    status = e.response.status.value,
                    message = "In-app purchase request failed"
                )
            )
        } catch (e: java.nio.channels.UnresolvedAddressException) {
            // Same DNS mapping as the other methods, kept separate because this exception is not
            // an IOException.
            Result2.Failure(AppError.NetworkError("In-app purchase network unavailable"))
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: io.ktor.client.plugins.HttpRequestTimeoutException) {
            Result2.Failure(
                AppError.NetworkError(
                    message = e.message ?: "",
                    cause = e
                )
            )
        } catch (e: java.io.IOException) {
            Result2.Failure(
                AppError.NetworkError(
                    message = e.message.orEmpty(),
                    cause = e
                )
            )
        } catch (e: io.ktor.serialization.JsonConvertException) {
            // A response that cannot be decoded as an envelope holding a Boolean ends up here.
            Result2.Failure(AppError.UnknownError("In-app purchase response parsing failed"))
        } catch (e: Throwable) {
            Result2.Failure(AppError.UnknownError("In-app purchase request failed"))
        }
    }
}
