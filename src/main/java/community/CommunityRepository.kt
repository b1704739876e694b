package community

import app.share.result.AppError
import app.share.result.Result2
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.delete
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLPathPart
import io.ktor.serialization.JsonConvertException
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.encodeToString
import java.nio.channels.UnresolvedAddressException

/**
 * Community repository backed by the Ktor [HttpClient].
 *
 * Report requests are validated locally before they are sent, and request failures are
 * mapped to [AppError] values wrapped in [Result2].
 */
class CommunityRepository(private val httpClient: HttpClient) :
    ReportHandler, CommunityProposalHandler {
    @Suppress("unused")
    private val storage = Mutex()

    @Suppress("unused")
    private val cache = mutableMapOf<Any, Any>()

    /**
     * Client-side pre-check of a report request. Returns the failure to surface, or null when
     * the request may proceed to the endpoint:
     * - [targetId] must be non-blank;
     * - an empty [selections] requires a non-blank [detail];
     * - no repeated reason [ReportSelection.code];
     * - every selection carries a non-blank [ReportSelection.label];
     * - every reason code belongs to [target]'s taxonomy.
     */
    private fun validateReport(
        target: ReportTarget,
        targetId: String,
        selections: List<ReportSelection>,
        detail: String?,
    ): AppError.ValidationError? {
        // Checks run in order and the first failing rule is returned, so a blank targetId is
        // reported even when the selections are also invalid.
        if (targetId.isBlank()) {
            return AppError.ValidationError("targetId", "Report target id must not be blank")
        }
        // The report must carry at least one reason, or a non-blank free-text detail.
        if (selections.isEmpty() && detail?.trim().isNullOrEmpty()) {
            return AppError.ValidationError(
                "selections",
                "Report needs at least one reason or a non-empty detail",
            )
        }
        // No repeated code: a repeated one is rejected rather than removed.
        val codes = selections.map { it.code }
        // Comparing the distinct count to the full count catches any repeat, e.g. codes [a, b, a]
        // give a set of 2 against a list of 3.
        if (codes.toSet().size != codes.size) {
            return AppError.ValidationError(
                "selections",
                "Report reasons must not repeat a code",
            )
        }
        // A selection must carry a non-blank localized label.
        if (selections.any { it.label.isBlank() }) {
            return AppError.ValidationError(
                "selections",
                "Report reasons must carry a non-blank localized label",
            )
        }
        // A code must exist in this target's taxonomy.
        if (selections.any { ReportReasons.findReasonByCode(target, it.code) == null }) {
            return AppError.ValidationError(
                "selections",
                "Report reason code is unknown or belongs to another kind",
            )
        }
        // Null means every rule passed.
        return null
    }

    /**
     * Encodes each report selection as a [ReportReasonWire] JSON string, in caller order.
     * Returns null for an empty selection set.
     */
    private fun toSerializableList(selections: List<ReportSelection>): List<String>? =
        selections
            .map { communityJson.encodeToString(ReportReasonWire(label = it.label, code = it.code)) }
            .takeIf { it.isNotEmpty() }

    /**
     * Every failure is returned as a Result2.Failure instead of being thrown; the catch clauses go
     * from specific to general, so the final Throwable clause only sees what the earlier ones did
     * not match.
     */
    suspend fun dislikeSong(songId: String): Result2<DislikeStatus> {
        return try {
            // The id is percent-encoded so that a slash or space in it stays inside one path
            // segment.
            val path = "api/v1/community/songs/${songId.encodeURLPathPart()}/dislikes"
            val response = httpClient.delete(path)
            val envelope = response
                .body<DislikeEnvelope>()
            // A null or blank envelope code becomes "unknown", and a missing message becomes
            // empty.
            if (!envelope.success) {
                Result2.Failure(
                    AppError.ApiBusiness(
                        code = envelope.code?.ifBlank { "unknown" } ?: "unknown",
                        message = envelope.message ?: "",
                    ),
                )
            } else {
                // A success flag without data is still a failure, reported with the code
                // "no_data".
                envelope.data?.let { Result2.Success(DislikeStatus(it.disliked)) }
                    ?: Result2.Failure(
                        AppError.ApiBusiness(
                            code = "no_data",
                            message = "Server returned success without data",
                        ),
                    )
            }
        } catch (e: ClientRequestException) {
            // A 401 becomes UnauthorizedError without reading the response body.
            if (e.response.status == HttpStatusCode.Unauthorized) {
                Result2.Failure(AppError.UnauthorizedError())
            } else {
                // Reading the error body can fail too; that yields an empty string, and a blank
                // body falls back to the exception message.
                val bodyText = try {
                    e.response.bodyAsText()
                } catch (_: Throwable) {
                    null
                }.orEmpty()
                Result2.Failure(
                    AppError.HttpError(
                        e.response.status.value,
                        bodyText.ifBlank { e.message.orEmpty() },
                        e,
                    ),
                )
            }
        } catch (e: ServerResponseException) {
            // For 5xx responses the body is not read; only the status and exception message are
            // kept.
            Result2.Failure(AppError.HttpError(e.response.status.value, e.message.orEmpty(), e))
        } catch (e: UnresolvedAddressException) {
            Result2.Failure(AppError.NetworkError(e.message.orEmpty(), e))
        } catch (e: JsonConvertException) {
            // A body that cannot be decoded into the envelope lands here, not in the generic
            // clause.
            Result2.Failure(AppError.UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (throwable: Throwable) {
            Result2.Failure(AppError.fromThrowable(throwable))
        }
    }

    /**
     * Same envelope handling and error mapping as dislikeSong; the data is converted with
     * toLikeStatus.
     */
    suspend fun likeSong(songId: String): Result2<LikeStatus> {
        return try {
            val path = "api/v1/community/songs/${songId.encodeURLPathPart()}/likes"
            val response = httpClient.delete(path)
            val envelope = response
                .body<LikeEnvelope>()
            if (!envelope.success) {
                Result2.Failure(
                    AppError.ApiBusiness(
                        code = envelope.code?.ifBlank { "unknown" } ?: "unknown",
                        message = envelope.message ?: "",
                    ),
                )
            } else {
                envelope.data?.let { Result2.Success(it.toLikeStatus()) }
                    ?: Result2.Failure(
                        AppError.ApiBusiness(
                            code = "no_data",
                            message = "Server returned success without data",
                        ),
                    )
            }
        } catch (e: ClientRequestException) {
            if (e.response.status == HttpStatusCode.Unauthorized) {
                Result2.Failure(AppError.UnauthorizedError())
            } else {
                val bodyText = try {
                    e.response.bodyAsText()
                } catch (_: Throwable) {
                    null
                }.orEmpty()
                Result2.Failure(
                    AppError.HttpError(
                        e.response.status.value,
                        bodyText.ifBlank { e.message.orEmpty() },
                        e,
                    ),
                )
            }
        } catch (e: ServerResponseException) {
            Result2.Failure(AppError.HttpError(e.response.status.value, e.message.orEmpty(), e))
        } catch (e: UnresolvedAddressException) {
            Result2.Failure(AppError.NetworkError(e.message.orEmpty(), e))
        } catch (e: JsonConvertException) {
            Result2.Failure(AppError.UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (throwable: Throwable) {
            Result2.Failure(AppError.fromThrowable(throwable))
        }
    }

}
