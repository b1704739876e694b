/*
 * Fetches one page of in-app purchase history over HTTP and turns every outcome into a Result2.
 * The paging token is parsed as a numeric offset and sent with the page size. The response
 * envelope must report success and carry data before summarizePurchases builds the page. Ktor,
 * network and parsing exceptions are translated into typed AppError values instead of propagating.
 */
package billing

import app.billing2.OrderManagementPage
import app.network3.LogRedactor
import app.share.result.AppError
import app.share.result.Result2
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.ContentConvertException
import java.nio.channels.UnresolvedAddressException

internal class OrderHistoryRepository(
    private val httpClient: HttpClient
) : OrderApi {
    override suspend fun fetchOrderHistory(nextToken: String?, limit: Int): Result2<OrderManagementPage> {
        return try {
            // A null, non-numeric or negative token becomes offset 0, so "40" gives 40, "-5" gives
            // 0 and "abc" gives 0.
            val offset = nextToken?.toIntOrNull()?.coerceAtLeast(0) ?: 0
            val response = httpClient.get("api/v1/inAppPurchase/listAppPurchaseHistory") {
                parameter("offset", offset)
                parameter("size", limit)
            }
            val envelope = response.body<OrderManagementEnvelope<List<InAppPurchaseHistoryItemDto>>>()
            // On a business failure, the server message is redacted and capped at 2048 characters,
            // and a missing or blank error code becomes "unknown".
            if (!envelope.success) {
                Result2.Failure(
                    AppError.ApiBusiness(
                        code = envelope.errorCode.orEmpty().ifBlank { "unknown" },
                        message = LogRedactor.redactText(envelope.errorMsg).orEmpty().take(2048)
                    )
                )
            } else {
                // A success flag with null data still counts as failure, and this return leaves
                // the whole function early.
                val data = envelope.data ?: return Result2.Failure(
                    AppError.ApiBusiness("no_data", "Server returned success without data")
                )
                Result2.Success(
                    summarizePurchases(data, offset, limit)
                )
            }
        } catch (exception: ClientRequestException) {
            // ClientRequestException is Ktor's 4xx subclass of ResponseException, so it has to be
            // caught first; only 401 maps to UnauthorizedError and other 4xx codes keep their
            // status in HttpError.
            if (exception.response.status == HttpStatusCode.Unauthorized) {
                Result2.Failure(AppError.UnauthorizedError())
            } else {
                Result2.Failure(
                    AppError.HttpError(status = exception.response.status.value, message = "Order history request failed")
                )
            }
        } catch (exception: ResponseException) {
            // Non-4xx response exceptions such as 5xx keep their numeric status, which lets
            // PurchaseMapper.isRetryableError treat them as retryable.
            Result2.Failure(
                AppError.HttpError(status = exception.response.status.value, message = "Order history request failed")
            )
        } catch (exception: UnresolvedAddressException) {
            Result2.Failure(AppError.NetworkError("Order history network unavailable"))
        } catch (exception: ContentConvertException) {
            Result2.Failure(AppError.UnknownError("Order history response parsing failed"))
        } catch (exception: Throwable) {
            // Any other throwable, including one raised while summarizing the data, ends up as
            // UnknownError.
            Result2.Failure(AppError.UnknownError("Order history request failed"))
        }
    }
}
