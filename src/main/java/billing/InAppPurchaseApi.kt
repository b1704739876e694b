/*
 * Sends in-app purchase requests over a shared HTTP client and turns each outcome into a result
 * value instead of letting exceptions reach the caller. Three calls create an order (a new
 * subscription, an upgrade and an app payment). Each posts a JSON body, decodes an envelope with a
 * success flag and maps its payload to a domain order. The four read and cancel calls are
 * forwarded unchanged to a repository implementation built from the same client and platform.
 * Coroutine cancellation is the one failure that is rethrown rather than wrapped.
 */
package billing

import app.billing2.AppPaymentOrder
import app.billing2.PlanType
import app.billing2.SubscriptionPaymentOrder
import app.network3.LogRedactor
import app.share.result.AppError
import app.share.result.Result2 as AppResult
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.io.IOException
import java.nio.channels.UnresolvedAddressException
import java.util.concurrent.CancellationException

class InAppPurchaseApi(
    private val httpClient: HttpClient,
    platform: String?,
) : InAppPurchaseRepository, InAppPurchaseGateway {
    /**
     * Shares this instance's HTTP client, so the forwarded calls and the posting calls below use
     * the same client setup. The platform is only passed on here and is not kept as a field.
     */
    private val delegate = InAppPurchaseRepositoryImpl(httpClient, platform)

    /**
     * Returns Success only when the envelope reports success and carries data. Every other path
     * yields a Failure, so the only exception the caller can see is cancellation.
     */
    override suspend fun createSubscription(planCode: String): AppResult<SubscriptionPaymentOrder> =
        try {
            httpClient.post("api/v1/inAppPurchase/createSubscription") {
                contentType(ContentType.Application.Json)
                // The plan code is the only field sent, and the content type set just above makes
                // the client send it as JSON.
                setBody(body = PlanCodeBody(planCode = planCode))
            }.let { response ->
                val parsed =
                    response.body<InAppPurchaseEnvelope<SubscriptionPaymentOrderDto>>()
                // A decoded envelope with success false is a business error, not a transport
                // error. A null or blank error code becomes "unknown": "" fails ifBlank, and null
                // falls to the elvis. The message is redacted, turned to empty if null, and cut to
                // at most 2048 characters.
                if (!parsed.success) {
                    AppResult.Failure(
                        AppError.Api(
                            parsed.errorCode?.ifBlank { "unknown" }
                                ?: "unknown",
                            LogRedactor.redact(parsed.errorMsg)
                                .orEmpty()
                                .take(2048),
                        ),
                    )
                } else {
                    val data = parsed.data
                    // A success flag without a payload is still reported as a failure under the
                    // fixed code no_data, so the Success branch can rely on a non-null order.
                    if (data == null) {
                        AppResult.Failure(
                            AppError.Api("no_data", "Server returned success without data"),
                        )
                    } else {
                        // Converts the transfer object to the domain order. Any exception thrown
                        // here is still inside the try and is handled by the catches below.
                        AppResult.Success(data.toDomain())
                    }
                }
            }
        } catch (e: ClientRequestException) {
            // A 401 is reported as unauthorized, any other 4xx as a plain HTTP error
            if (e.response.status == HttpStatusCode.Unauthorized) {
                // Only status 401 takes this branch. A 403 or 404, for example, falls to the else
                // branch and keeps its numeric code.
                AppResult.Failure(AppError.Unauthorized())
            } else {
                AppResult.Failure(AppError.Http(e.response.status.value, "In-app purchase request failed"))
            }
        } catch (e: ServerResponseException) {
            // 5xx responses keep their status code but get a fixed message, so no server text is
            // passed on.
            AppResult.Failure(AppError.Http(e.response.status.value, "In-app purchase request failed"))
        } catch (e: UnresolvedAddressException) {
            // A host name that cannot be resolved is reported as a network error with a fixed
            // message. This check runs before the IOException handler below.
            AppResult.Failure(AppError.Network("In-app purchase network unavailable"))
        } catch (e: CancellationException) {
            // Rethrowing keeps structured cancellation working. It must come before the Throwable
            // catch-all, which would otherwise swallow it and report a cancelled call as an
            // unexpected failure.
            throw e
        } catch (e: HttpRequestTimeoutException) {
            // Timeouts and I/O errors keep the original exception as the cause, with an empty
            // message when the exception has none.
            AppResult.Failure(AppError.Network(e.message ?: "", e))
        } catch (e: IOException) {
            AppResult.Failure(AppError.Network(e.message ?: "", e))
        } catch (e: io.ktor.serialization.JsonConvertException) {
            // A body that cannot be decoded into the envelope is treated as unexpected rather than
            // as a network problem.
            AppResult.Failure(AppError.Unexpected("In-app purchase response parsing failed"))
        } catch (e: Throwable) {
            // Catches anything not matched above, including failures from the conversion step. The
            // message is fixed, so no text from the exception enters the error.
            AppResult.Failure(AppError.Unexpected("In-app purchase request failed"))
        }

    /**
     * The forwarded calls return whatever the delegate returns; this class adds no error mapping
     * to them.
     */
    override suspend fun cancelSubscription(orderNo: String) =
        delegate.cancelSubscription(orderNo)

    override suspend fun getPlans(planType: PlanType?) =
        delegate.getPlans(planType)

    override suspend fun getOrderStatus(orderNo: String) =
        delegate.getOrderStatus(orderNo)

    override suspend fun getOrders(page: Int, limit: Int) =
        delegate.getOrders(page, limit)

    /**
     * Follows the same steps as createSubscription, but the body carries the upgrade's target plan
     * code. The response is decoded as the same subscription order envelope.
     */
    override suspend fun upgradeSubscription(targetPlanCode: String): AppResult<SubscriptionPaymentOrder> =
        try {
            httpClient.post("api/v1/inAppPurchase/upgradeSubscription") {
                contentType(ContentType.Application.Json)
                setBody(body = UpgradeSubscriptionBody(targetPlanCode = targetPlanCode))
            }.let { response ->
                val parsed = response.body<InAppPurchaseEnvelope<SubscriptionPaymentOrderDto>>()
                if (!parsed.success) {
                    AppResult.Failure(
                        AppError.Api(
                            parsed.errorCode?.ifBlank { "unknown" } ?: "unknown",
                            LogRedactor.redact(parsed.errorMsg).orEmpty()
                                .take(2048),
                        ),
                    )
                } else {
                    val data = parsed.data
                    if (data == null) {
                        AppResult.Failure(
                            AppError.Api("no_data", "Server returned success without data"),
                        )
                    } else {
                        AppResult.Success(data.toDomain())
                    }
                }
            }
        } catch (e: ClientRequestException) {
            // A 401 is reported as unauthorized, any other 4xx as a plain HTTP error
            if (e.response.status == HttpStatusCode.Unauthorized) {
                AppResult.Failure(AppError.Unauthorized())
            } else {
                AppResult.Failure(AppError.Http(e.response.status.value, "In-app purchase request failed"))
            }
        } catch (e: ServerResponseException) {
            AppResult.Failure(AppError.Http(e.response.status.value, "In-app purchase request failed"))
        } catch (e: UnresolvedAddressException) {
            AppResult.Failure(AppError.Network("In-app purchase network unavailable"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpRequestTimeoutException) {
            AppResult.Failure(AppError.Network(e.message ?: "", e))
        } catch (e: IOException) {
            AppResult.Failure(AppError.Network(e.message ?: "", e))
        } catch (e: io.ktor.serialization.JsonConvertException) {
            AppResult.Failure(AppError.Unexpected("In-app purchase response parsing failed"))
        } catch (e: Throwable) {
            AppResult.Failure(AppError.Unexpected("In-app purchase request failed"))
        }

    /**
     * Follows the same steps again, but the envelope payload is an app payment order, so a success
     * yields an AppPaymentOrder instead of a subscription order.
     */
    override suspend fun createAppPayment(planCode: String): AppResult<AppPaymentOrder> =
        try {
            httpClient.post("api/v1/inAppPurchase/createAppPayment") {
                contentType(ContentType.Application.Json)
                setBody(body = PlanCodeBody(planCode = planCode))
            }.let { response ->
                val parsed = response.body<InAppPurchaseEnvelope<AppPaymentOrderDto>>()
                if (!parsed.success) {
                    AppResult.Failure(
                        AppError.Api(
                            parsed.errorCode?.ifBlank { "unknown" }
                                ?: "unknown",
                            LogRedactor.redact(parsed.errorMsg)
                                .orEmpty()
                                .take(2048),
                        ),
                    )
                } else {
                    val data = parsed.data
                    if (data == null) {
                        AppResult.Failure(
                            AppError.Api("no_data", "Server returned success without data"),
                        )
                    } else {
                        AppResult.Success(data.toDomain())
                    }
                }
            }
        } catch (e: ClientRequestException) {
            // A 401 is reported as unauthorized, any other 4xx as a plain HTTP error
            if (e.response.status == HttpStatusCode.Unauthorized) {
                AppResult.Failure(AppError.Unauthorized())
            } else {
                AppResult.Failure(AppError.Http(e.response.status.value, "In-app purchase request failed"))
            }
        } catch (e: ServerResponseException) {
            AppResult.Failure(AppError.Http(e.response.status.value, "In-app purchase request failed"))
        } catch (e: UnresolvedAddressException) {
            AppResult.Failure(AppError.Network("In-app purchase network unavailable"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpRequestTimeoutException) {
            AppResult.Failure(AppError.Network(e.message ?: "", e))
        } catch (e: IOException) {
            AppResult.Failure(AppError.Network(e.message ?: "", e))
        } catch (e: io.ktor.serialization.JsonConvertException) {
            AppResult.Failure(AppError.Unexpected("In-app purchase response parsing failed"))
        } catch (e: Throwable) {
            AppResult.Failure(AppError.Unexpected("In-app purchase request failed"))
        }
}
