/*
 * Sends the community endpoints' HTTP requests through one Ktor client and turns each reply into a
 * Result2. Each call decodes a JSON envelope carrying success, code, message and data. A false
 * success flag, or a success with no data, becomes a business failure. Thrown exceptions are
 * sorted by type: a 401 becomes an unauthorized error, other 4xx and 5xx responses become
 * HttpError, host lookup failures become NetworkError, JSON conversion failures become parse
 * errors, and anything else goes to a general mapper. Report calls are checked locally before any
 * network traffic. Share links are cached under a mutex.
 */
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
import app.share.result.Result2 as Result
import app.share.result.Result2.Failure
import app.share.result.Result2.Success
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement
import io.ktor.http.encodeURLPath
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf
import io.ktor.client.request.get
import io.ktor.client.request.preparePost
import io.ktor.client.plugins.ResponseException
import kotlinx.coroutines.sync.withLock
import app.share.result.Result2 as AppResult
import content.convert.WrappedConversionException
import app.share.result.AppError.ApiBusiness
import app.share.result.AppError.HttpError
import app.share.result.AppError.NetworkError
import app.share.result.AppError.Companion.ParseError
import app.share.result.AppError.UnauthorizedError

/**
 * Community repository backed by the Ktor [HttpClient].
 *
 * Report requests are validated locally before they are sent, and request failures are
 * mapped to [AppError] values wrapped in [Result2].
 */
// Community API requests. Each fetches a JSON envelope and maps the outcome
// to a success page or a typed error.
class CommunityRepository(
    private val api: HttpClient,
    private val storage: Mutex = Mutex(),
    private val cache: MutableMap<String, SongShareLink> = mutableMapOf(),
) : ReportHandler, CommunityService {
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
        target: ReportTarget2,
        targetId: String,
        selections: List<ReportSelection>,
        detail: String?,
    ): AppError.ValidationError? {
        // The checks run in a fixed order and stop at the first failure, so a call gives back one
        // error only. A blank id such as "  " is reported under the field "targetId" even when the
        // selections are also invalid.
        if (targetId.isBlank()) {
            return AppError.ValidationError("targetId", "Report target id must not be blank")
        }
        // The report must carry at least one reason, or a non-blank free-text detail.
        if (selections.isEmpty() && detail?.trim().isNullOrEmpty()) {
            // detail is trimmed before the emptiness test. With no selections, a detail of null,
            // "" or "   " fails here, while "spam" passes. When at least one selection is present,
            // detail is not looked at.
            return AppError.ValidationError(
                "selections",
                "Report needs at least one reason or a non-empty detail",
            )
        }
        // No repeated code: a repeated one is rejected rather than removed.
        val codes = selections.map { it.code }
        // Duplicates are found by comparing the size of the set with the size of the list. For
        // codes [a, b, a] the set has 2 entries and the list 3, so the request fails even though
        // each code on its own is valid.
        if (codes.toSet().size != codes.size) {
            return AppError.ValidationError(
                "selections",
                "Report reasons must not repeat a code",
            )
        }
        // A selection must carry a non-blank localized label.
        if (selections.any { it.label.isBlank() }) {
            // This check runs after the duplicate check. A list that has both a repeated code and
            // a blank label is reported as a duplicate, not as a missing label.
            return AppError.ValidationError(
                "selections",
                "Report reasons must carry a non-blank localized label",
            )
        }
        // A code must exist in this target's taxonomy.
        if (selections.any { ReportReasons.findReasonByCode(target, it.code) == null }) {
            // Each code is looked up against the given target's reason list. One unknown code
            // fails the whole request, and a code that only exists for another target kind, for
            // example a song reason in a comment report, is also rejected.
            return AppError.ValidationError(
                "selections",
                "Report reason code is unknown or belongs to another kind",
            )
        }
        // null means every check passed. The report methods send the request only in this case and
        // otherwise return the error as a Failure without touching the network.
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
     * Sends an HTTP DELETE to the song's dislikes path. encodeURLPathPart escapes the id as a
     * single path segment, so characters such as '/' or spaces in songId cannot add or split path
     * segments.
     */
    suspend fun dislikeSong(songId: String): Result2<DislikeStatus> {
        return try {
            val path = "api/v1/community/songs/${songId.encodeURLPathPart()}/dislikes"
            val response = api.delete(path)
            // A body that does not match DislikeEnvelope raises JsonConvertException during
            // decoding, which the catch chain below turns into a parse failure.
            val envelope = response
                .body<DislikeEnvelope>()
            // A null or blank server code becomes "unknown" and a null message becomes "", so the
            // business error always has a code. For example, code "" with message null gives
            // ApiBusiness("unknown", "").
            if (!envelope.success) {
                Result2.Failure(
                    AppError.ApiBusiness(
                        code = envelope.code?.ifBlank { "unknown" } ?: "unknown",
                        message = envelope.message ?: "",
                    ),
                )
            } else {
                // Success needs both success = true and a non-null data object. A successful
                // envelope without data becomes the fixed "no_data" business error, not a success
                // with a default value.
                envelope.data?.let { Result2.Success(DislikeStatus(it.disliked)) }
                    ?: Result2.Failure(
                        AppError.ApiBusiness(
                            code = "no_data",
                            message = "Server returned success without data",
                        ),
                    )
            }
        } catch (e: ClientRequestException) {
            // A 401 is turned into UnauthorizedError before the body is read, so no server text is
            // kept for that status.
            if (e.response.status == HttpStatusCode.Unauthorized) {
                Result2.Failure(AppError.UnauthorizedError())
            } else {
                // Reading the error body can throw, for example when it was already consumed or
                // the connection dropped. That failure is swallowed to null and then to "", so the
                // mapping itself never throws.
                val bodyText = try {
                    e.response.bodyAsText()
                } catch (_: Throwable) {
                    null
                }.orEmpty()
                // The message is the server's body text when it is not blank, otherwise the
                // exception message. A 404 with an empty body therefore carries Ktor's own
                // exception text, and a 400 with a JSON error body carries that JSON.
                Result2.Failure(
                    AppError.HttpError(
                        e.response.status.value,
                        bodyText.ifBlank { e.message.orEmpty() },
                        e,
                    ),
                )
            }
        } catch (e: ServerResponseException) {
            // For 5xx responses the body is not read. Only the status code and the exception
            // message go into the HttpError.
            Result2.Failure(AppError.HttpError(e.response.status.value, e.message.orEmpty(), e))
        } catch (e: UnresolvedAddressException) {
            // UnresolvedAddressException means the host name could not be resolved. It is the only
            // exception here that is mapped to NetworkError.
            Result2.Failure(AppError.NetworkError(e.message.orEmpty(), e))
        } catch (e: JsonConvertException) {
            // The exception message is placed into a fixed prefix by string templating, so a null
            // message shows up as the text "null".
            Result2.Failure(AppError.UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (throwable: Throwable) {
            // Any other Throwable, including ones not named above, is handed to
            // AppError.fromThrowable, so the method returns a Failure rather than throwing.
            Result2.Failure(AppError.fromThrowable(throwable))
        }
    }

    /**
     * Same flow and error mapping as dislikeSong, but the path ends in /likes, the body is read as
     * LikeEnvelope and the data is converted with toLikeStatus. The request itself is also an HTTP
     * DELETE.
     */
    suspend fun likeSong(songId: String): Result2<LikeStatus> {
        return try {
            val path = "api/v1/community/songs/${songId.encodeURLPathPart()}/likes"
            // The verb here is DELETE, as in dislikeSong. The only difference between the two
            // requests is the final path segment.
            val response = api.delete(path)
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
                // toLikeStatus builds the result from the data object. A success without data
                // again becomes the "no_data" business error.
                envelope.data?.let { Result2.Success(it.toLikeStatus()) }
                    ?: Result2.Failure(
                        AppError.ApiBusiness(
                            code = "no_data",
                            message = "Server returned success without data",
                        ),
                    )
            }
        } catch (e: ClientRequestException) {
            // 4xx handling matches dislikeSong: 401 maps to UnauthorizedError, and every other
            // client status keeps the body text when it is readable and not blank.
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

    /**
     * Validates first, then posts the comment report, then maps the envelope. The validation runs
     * outside the try block, so a rejected report returns at once and is never caught or mapped as
     * a network error.
     */
    override suspend fun reportComment(
        commentId: String,
        selections: List<ReportSelection>,
        otherText: String?
    ): Result<CommunityReportResult> {
        val target: ReportTarget2 = ReportTarget2.Comment
        // The target is fixed to Comment, so only codes from the comment reason list pass the
        // taxonomy check in validateReport.
        val validationError: AppError.ValidationError? = this.validateReport(target, commentId, selections, otherText)
        if (validationError != null) {
            return Failure(validationError)
        }
        return try {
            // splitSelections returns a pair for the Comment target. Only the first list is sent
            // for comments; the second is dropped by the underscore.
            val (reasons: List<ReportSelection>, _) = ReportReasons.splitSelections(target, selections)
            // Each reason is encoded as a JSON object element with label and code, in the same
            // order as the caller's list. reportSong instead sends each reason as a JSON-encoded
            // string through toSerializableList.
            val encodedReasons: List<JsonElement> = reasons.map {
                communityJson.encodeToJsonElement(
                    ReportReasonWire(
                        label = it.label,
                        code = it.code
                    )
                )
            }
            // An empty reason list becomes null rather than an empty array. That happens, for
            // example, when the caller gave only free text.
            val selectionPayload: List<JsonElement>? = if (encodedReasons.isNotEmpty()) {
                encodedReasons
            } else null
            // The comment id is escaped as one path segment before it is placed between comments/
            // and /reports.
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
            // The response type comes from the declared variable type, so body() decodes into
            // ReportEnvelope here.
            val envelope: ReportEnvelope = response.body()
            if (!envelope.success) {
                // This path builds AppError.ApiBusinessError, while most other methods in the
                // class use AppError.ApiBusiness. The code fallback is the same: a null or blank
                // code becomes "unknown".
                return Failure(AppError.ApiBusinessError((envelope.code ?: "").ifBlank { "unknown" }, envelope.message ?: ""))
            }
            val data = envelope.data
            // A success flag with no data is reported as the fixed "no_data" business error, not
            // as an empty success.
            if (data == null) {
                return Failure(
                    AppError.ApiBusinessError("no_data", "Server returned success without data")
                )
            }
            // toResult converts the data object into the CommunityReportResult that the
            // ReportHandler interface returns.
            Success(data.toResult())
        } catch (e: Throwable) {
            // One catch block sorts the exception with an if chain. ClientRequestException is
            // tested first, then ServerResponseException, then the lookup and JSON cases, and
            // anything left goes to fromThrowable.
            if (e is ClientRequestException) {
                if (e.response.status == HttpStatusCode.Unauthorized) {
                    Failure(AppError.UnauthorizedError())
                } else {
                    // prefer the server's error body, fall back to the exception message
                    val body: String = runCatching { e.response.bodyAsText() }.getOrNull() ?: ""
                    // The status code is taken from the failed response, for example 400 or 403.
                    // Any 4xx other than 401 ends up here.
                    val code: Int = e.response.status.value
                    // The text the server sent wins over the exception message when it has any
                    // non-blank character.
                    val message: String = if (body.isBlank()) e.message ?: "" else body
                    Failure(AppError.HttpError(code, message, e))
                }
            } else if (e is ServerResponseException) {
                // For 5xx responses, only the exception message is used and the body is left
                // unread.
                Failure(AppError.HttpError(e.response.status.value, e.message ?: "", e))
            } else if (e is UnresolvedAddressException) {
                // A name resolution failure becomes NetworkError with the exception's message, or
                // "" when there is none.
                Failure(AppError.NetworkError(e.message ?: "", e))
            } else if (e is JsonConvertException) {
                // JSON decoding failures are turned into UnknownError with a fixed prefix, not
                // into a parse-specific error type.
                Failure(AppError.UnknownError("JSON 解析失败: ${e.message}", e))
            } else {
                // Every other Throwable is converted by AppError.fromThrowable, so the suspend
                // function returns a Failure rather than throwing.
                Failure(AppError.fromThrowable(e))
            }
        }
    }

    /**
     * Posts a WeChat share signature request for request.songId and returns the signature. The
     * four body fields are copied as they are from the input, without trimming or validation.
     */
    override suspend fun handle(request: WechatMusicShareSignInput): Result<WechatMusicShareSignature> {
        return try {
            // The song id is escaped as a single path segment before the /shares/wechat-signature
            // suffix is added.
            val path: String = "api/v1/community/songs/${request.songId.encodeURLPathPart()}/shares/wechat-signature"
            val response: HttpResponse = api.post(path) {
                contentType(ContentType.Application.Json)
                setBody(
                    WechatMusicShareSignBody(
                        landingUrl = request.landingUrl,
                        singerName = request.singerName,
                        hdAlbumThumbFileHash = request.hdAlbumThumbFileHash,
                        thumbDataHash = request.thumbDataHash
                    )
                )
            }
            // The envelope's toResult decides success or failure; the catch below maps errors the same
            // way as reportComment.
            response.body<WechatMusicShareSignatureEnvelope>().toResult()
        } catch (e: Throwable) {
            // The 4xx, 5xx, lookup and JSON branches below match the ones in reportComment, case
            // for case.
            if (e is ClientRequestException) {
                if (e.response.status == HttpStatusCode.Unauthorized) {
                    // A 401 yields UnauthorizedError and no body text is read.
                    Failure(AppError.UnauthorizedError())
                } else {
                    // prefer the server's error body, fall back to the exception message
                    val body: String = runCatching { e.response.bodyAsText() }.getOrNull() ?: ""
                    val code: Int = e.response.status.value
                    val message: String = if (body.isBlank()) e.message ?: "" else body
                    // An HttpError carries the status, the chosen message and the original
                    // exception as its cause.
                    Failure(AppError.HttpError(code, message, e))
                }
            } else if (e is ServerResponseException) {
                // A 5xx uses the exception message only.
                Failure(AppError.HttpError(e.response.status.value, e.message ?: "", e))
            } else if (e is UnresolvedAddressException) {
                Failure(AppError.NetworkError(e.message ?: "", e))
            } else if (e is JsonConvertException) {
                // A decoding failure gets the fixed prefix plus the exception message.
                Failure(AppError.UnknownError("JSON 解析失败: ${e.message}", e))
            } else {
                Failure(AppError.fromThrowable(e))
            }
        }
    }

    // ===========================================================
    // 歌曲举报
    // ===========================================================

    override suspend fun reportSong(
        songId: String,
        reasons: List<ReportSelection>,
        detail: String?,
    ): Result2<CommunityReportResult> {
        // Same order as reportComment: validate with the Song target, then split, post and map.
        // This method uses ReportBody, whose fields differ from the comment payload.
        val target = ReportTarget2.Song
        // The non-null validation error is returned as a Failure before any request is built.
        validateReport(target, songId, reasons, detail)?.let {
            return Result2.Failure(it)
        }
        // runCatching is inline, so the return statements inside the block leave reportSong
        // directly. Exceptions from post or body become the Throwable handled in getOrElse.
        return runCatching {
            // The song selections are split into two lists, content violations and quality issues.
            // Each list is encoded separately, and an empty list becomes a null field.
            val (contentViolations, qualityIssues) = ReportReasons.splitSelections(
                kind = target,
                selections = reasons,
            )
            val response = api.post("api/v1/community/songs/${songId.encodeURLPathPart()}/reports") {
                contentType(ContentType.Application.Json)
                // reason takes the free-text detail trimmed and cut to its first 200 characters,
                // and it is omitted when nothing is left. A 250-character detail sends characters
                // 1 to 200, and "   " sends null.
                setBody(
                    ReportBody(
                        policyViolations = toSerializableList(contentViolations),
                        qualityIssues = toSerializableList(qualityIssues),
                        reason = detail?.trim()?.take(200)?.takeIf { it.isNotEmpty() },
                    )
                )
            }
            // A mismatched body shape throws here and is caught in getOrElse as
            // JsonConvertException.
            val envelope: ReportEnvelope = response.body()
            if (!envelope.success) {
                // This is a non-local return out of the runCatching block. It bypasses getOrElse,
                // so a business failure is never passed to the exception mapper.
                return Result2.Failure(
                    AppError.ApiBusiness(
                        code = envelope.code?.ifBlank { "unknown" } ?: "unknown",
                        message = envelope.message ?: "",
                    )
                )
            }
            // The elvis return gives back the fixed "no_data" error when a successful envelope has
            // no data.
            val data = envelope.data ?: return Result2.Failure(
                AppError.ApiBusiness("no_data", "Server returned success without data"),
            )
            // On success the data is converted with toResult into the CommunityReportResult that
            // the interface declares.
            Result2.Success(data.toResult())
        }.getOrElse { e ->
            when (e) {
                is ClientRequestException -> if (e.response.status == HttpStatusCode.Unauthorized) {
                    // A 401 is mapped to UnauthorizedError. Other client statuses fall into the
                    // else branch below.
                    Result2.Failure(AppError.UnauthorizedError())
                } else {
                    // getOrNull turns a failed body read into null. The takeIf below then falls
                    // back to the exception message, and to "" if that is null.
                    val body = runCatching { e.response.bodyAsText() }.getOrNull()
                    Result2.Failure(
                        AppError.HttpError(
                            status = e.response.status.value,
                            message = body?.takeIf { it.isNotBlank() } ?: (e.message ?: ""),
                            cause = e,
                        )
                    )
                }
                is ServerResponseException -> Result2.Failure(
                    AppError.HttpError(
                        status = e.response.status.value,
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
        // Sends an HTTP POST to the song's collections path with no body. fetchCollections2 sends
        // DELETE to the same path, and loadSongs chooses between the two.
        val response = api.post("api/v1/community/songs/${songId.encodeURLPathPart()}/collections")
        // The envelope is decoded as CollectionEnvelope, and a decoding error is handled in
        // getOrElse.
        val envelope: CollectionEnvelope = response.body()
        if (!envelope.success) {
            // A business failure uses the same code fallback as the other calls: null or blank
            // becomes "unknown", and a null message becomes "".
            return Result2.Failure(
                AppError.ApiBusiness(
                    code = envelope.code?.ifBlank { "unknown" } ?: "unknown",
                    message = envelope.message ?: "",
                )
            )
        }
        // A successful envelope without data returns "no_data" straight out of the function.
        val data = envelope.data ?: return Result2.Failure(
            AppError.ApiBusiness("no_data", "Server returned success without data"),
        )
        // Only the collected flag from the data is kept in the CollectionStatus.
        Result2.Success(CollectionStatus(data.collected))
    }.getOrElse { e ->
        when (e) {
            is ClientRequestException -> if (e.response.status == HttpStatusCode.Unauthorized) {
                // Unknown exceptions in this method are mapped by AppError.PlaylistErrorMapper,
                // not by fromThrowable. Unauthorized responses still become UnauthorizedError.
                Result2.Failure(AppError.UnauthorizedError())
            } else {
                // A failed body read yields null, so the message falls back to the exception text.
                val body = runCatching { e.response.bodyAsText() }.getOrNull()
                Result2.Failure(
                    AppError.HttpError(
                        status = e.response.status.value,
                        message = body?.takeIf { it.isNotBlank() } ?: (e.message ?: ""),
                        cause = e,
                    )
                )
            }
            is ServerResponseException -> Result2.Failure(
                AppError.HttpError(
                    status = e.response.status.value,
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

    /** Removes the song from the collection (DELETE), with the same mapping as fetchCollections. */
    suspend fun fetchCollections2(songId: String): Result2<CollectionStatus> = runCatching {
        // Same decoding and mapping as fetchCollections. Only the HTTP verb differs: DELETE on the
        // same path.
        val response = api.delete("api/v1/community/songs/${songId.encodeURLPathPart()}/collections")
        val envelope: CollectionEnvelope = response.body()
        if (!envelope.success) {
            return Result2.Failure(
                AppError.ApiBusiness(
                    code = envelope.code?.ifBlank { "unknown" } ?: "unknown",
                    message = envelope.message ?: "",
                )
            )
        }
        // A successful envelope without data gives the fixed "no_data" error.
        val data = envelope.data ?: return Result2.Failure(
            AppError.ApiBusiness("no_data", "Server returned success without data"),
        )
        // The collected flag is read from the server's reply, not assumed from the verb, so the
        // caller sees the state the server reports.
        Result2.Success(CollectionStatus(data.collected))
    }.getOrElse { e ->
        when (e) {
            is ClientRequestException -> if (e.response.status == HttpStatusCode.Unauthorized) {
                // A 401 maps to UnauthorizedError here too.
                Result2.Failure(AppError.UnauthorizedError())
            } else {
                // The body text is used when it is readable and not blank, otherwise the exception
                // message.
                val body = runCatching { e.response.bodyAsText() }.getOrNull()
                Result2.Failure(
                    AppError.HttpError(
                        status = e.response.status.value,
                        message = body?.takeIf { it.isNotBlank() } ?: (e.message ?: ""),
                        cause = e,
                    )
                )
            }
            is ServerResponseException -> Result2.Failure(
                AppError.HttpError(status = e.response.status.value, message = e.message ?: "", cause = e)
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

    /**
     * Sends DELETE for one comment and returns how many items the server reports as deleted.
     */
    suspend fun deleteComment(commentId: String): Result2<DeleteCommentResult> {
        return try {
            // The id is joined to the base path by string concatenation after escaping, so an id
            // such as "a/b" stays a single segment.
            val response = api.delete("api/v1/community/comments/" + commentId.encodeURLPathPart())
            val envelope = response.body<DeleteCommentEnvelope>()

            // Inside try, this return exits the function directly. The catch blocks only see
            // exceptions thrown by the request or by decoding.
            if (!envelope.success) {
                return Result2.Failure(AppError.ApiBusiness(
                    code = envelope.code.orEmpty().ifBlank { "unknown" },
                    message = envelope.message.orEmpty()
                ))
            }

            // A successful envelope without data becomes the fixed "no_data" business error.
            val data = envelope.data
                ?: return Result2.Failure(AppError.ApiBusiness("no_data", "Server returned success without data"))

            // deletedCount is copied as is into count. A value of 0 is still returned as a
            // Success.
            Result2.Success(DeleteCommentResult(count = data.deletedCount))
        } catch (e: ClientRequestException) {
            // A 401 returns early. Any other 4xx falls through to the body-text mapping.
            if (e.response.status == HttpStatusCode.Unauthorized) {
                return Result2.Failure(AppError.UnauthorizedError())
            }
            // runCatching plus orEmpty means a body read that throws gives "", which then falls
            // back to the exception message.
            val text = runCatching { e.response.bodyAsText() }.getOrNull().orEmpty()
            Result2.Failure(AppError.HttpError(e.response.status.value, text.ifBlank { e.message.orEmpty() }, e))
        } catch (e: ServerResponseException) {
            // For a 5xx, only the status and the exception message are kept.
            Result2.Failure(AppError.HttpError(e.response.status.value, e.message.orEmpty(), e))
        } catch (e: UnresolvedAddressException) {
            Result2.Failure(AppError.NetworkError(e.message.orEmpty(), e))
        } catch (e: io.ktor.serialization.JsonConvertException) {
            // The catch names the class by its full package path. It is the same
            // JsonConvertException type that is imported at the top.
            Result2.Failure(AppError.UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (t: Throwable) {
            // The last catch converts any remaining Throwable with fromThrowable.
            Result2.Failure(AppError.fromThrowable(t))
        }
    }

     /**
      * POSTs to the song's dislikes path with a JSON content type and the literal body "{}".
      * dislikeSong sends DELETE to the same path with no body.
      */
     suspend fun dislikeSong2(songId: String): Result2<DislikeStatus> {
        return try {
            val response = api.post("api/v1/community/songs/" + songId.encodeURLPathPart() + "/dislikes") {
                contentType(ContentType.Application.Json)
                // The body is a literal empty JSON object written as a string, not an encoded data
                // class.
                setBody("{}")
            }
            // The reply is decoded as the same DislikeEnvelope that dislikeSong uses, so both
            // verbs share one envelope shape.
            val envelope = response.body<DislikeEnvelope>()
            // code.orEmpty().ifBlank gives the same result as the elvis form used in dislikeSong:
            // null or blank becomes "unknown".
            if (!envelope.success) {
                return Result2.Failure(AppError.ApiBusiness(
                    code = envelope.code.orEmpty().ifBlank { "unknown" },
                    message = envelope.message.orEmpty()
                ))
            }
            // A successful envelope without data gives "no_data".
            val data = envelope.data
                ?: return Result2.Failure(AppError.ApiBusiness("no_data", "Server returned success without data"))
            // DislikeStatus is built from the disliked flag the server returns.
            Result2.Success(DislikeStatus(data.disliked))
        } catch (e: ClientRequestException) {
            // A 401 returns UnauthorizedError before any body read.
            if (e.response.status == HttpStatusCode.Unauthorized) {
                return Result2.Failure(AppError.UnauthorizedError())
            }
            // An unreadable or blank body falls back to the exception message.
            val text = runCatching { e.response.bodyAsText() }.getOrNull().orEmpty()
            Result2.Failure(AppError.HttpError(e.response.status.value, text.ifBlank { e.message.orEmpty() }, e))
        } catch (e: ServerResponseException) {
            // A 5xx is mapped from the status and the exception message.
            Result2.Failure(AppError.HttpError(e.response.status.value, e.message.orEmpty(), e))
        } catch (e: UnresolvedAddressException) {
            Result2.Failure(AppError.NetworkError(e.message.orEmpty(), e))
        } catch (e: io.ktor.serialization.JsonConvertException) {
            // A decoding failure becomes UnknownError with a fixed prefix.
            Result2.Failure(AppError.UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (t: Throwable) {
            Result2.Failure(AppError.fromThrowable(t))
        }
     }

    /** Loads the interaction summary of a song, limited to [size] entries. */
    @OptIn(ExperimentalStdlibApi::class)
    suspend fun fetchInteractionSummary(songId: String, size: Int): Result2<SongInteractionSummary> {
        // The request is built by hand instead of with api.get. The relative URL, a limit query
        // parameter and the GET method are set on one builder, which is then run as an
        // HttpStatement against the client.
        try {
            val builder = HttpRequestBuilder()
            builder.url("api/v1/community/songs/${songId.encodeURLPathPart()}/interaction-summary")
            // size goes out as the limit query value. For size = 20 the request ends with
            // ?limit=20. The value is not range-checked here.
            builder.parameter("limit", size)
            builder.method = HttpMethod.Get
            // execute runs the request and returns the response. A failing status surfaces here as
            // one of the response exceptions caught below.
            val response = HttpStatement(builder, api).execute()
            // typeOf keeps the full Kotlin type that the body decoder expects.
            val type = typeOf<SummaryEnvelope>()
            // The body is decoded with an explicit TypeInfo and then cast. A decoding failure
            // raises JsonConvertException, which is caught below.
            val envelope = response.call.body(TypeInfo(SummaryEnvelope::class, type)) as SummaryEnvelope
            if (!envelope.success) {
                val code = envelope.code ?: ""
                // This method reports business failures as AppError.ApiError, not ApiBusiness. The
                // fallback is the same: a null or blank code becomes "unknown".
                return Result2.Failure(AppError.ApiError(code.ifBlank { "unknown" }, envelope.message ?: ""))
            }
            // A successful envelope without data returns the fixed "no_data" error through the
            // elvis return.
            val data = envelope.data
                ?: return Result2.Failure(AppError.ApiError("no_data", "Server returned success without data"))
            // toModel turns the data object into the SongInteractionSummary that callers get.
            return Result2.Success(data.toModel())
        } catch (e: ClientRequestException) {
            if (e.response.status == HttpStatusCode.Unauthorized) {
                // Here a 401 is reported as AppError.Unauthorized(), a different constructor from
                // the UnauthorizedError used in the other methods.
                return Result2.Failure(AppError.Unauthorized())
            }
            // Prefer the response body as message; fall back to the exception message
            val body = runCatching { e.response.bodyAsText() }.getOrNull() ?: ""
            // The status is read after the body text. Both come from the same failed response.
            val status = e.response.status.value
            return Result2.Failure(AppError.HttpError(status, body.ifBlank { e.message ?: "" }, e))
        } catch (e: ServerResponseException) {
            // A 5xx keeps the status and the exception message only.
            return Result2.Failure(AppError.HttpError(e.response.status.value, e.message ?: "", e))
        } catch (e: UnresolvedAddressException) {
            return Result2.Failure(AppError.NetworkError(e.message ?: "", e))
        } catch (e: io.ktor.serialization.JsonConvertException) {
            // A decoding failure is returned as UnknownError with the fixed prefix.
            return Result2.Failure(AppError.UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (e: Throwable) {
            return Result2.Failure(AppError.fromThrowable(e))
        }
    }

    /** Loads the like state of a song. */
    @OptIn(ExperimentalStdlibApi::class)
    suspend fun fetchLikes(songId: String): Result2<LikeStatus> {
        // Built by hand like fetchInteractionSummary, but the method is set to POST on the song's
        // likes path and there are no query parameters.
        try {
            val builder = HttpRequestBuilder()
            builder.url("api/v1/community/songs/${songId.encodeURLPathPart()}/likes")
            builder.method = HttpMethod.Post
            // execute sends the request, and a 4xx or 5xx surfaces as an exception caught below.
            val response = HttpStatement(builder, api).execute()
            val type = typeOf<LikeEnvelope>()
            // Decoded as LikeEnvelope through an explicit TypeInfo, then cast to that type.
            val envelope = response.call.body(TypeInfo(LikeEnvelope::class, type)) as LikeEnvelope
            if (!envelope.success) {
                val code = envelope.code ?: ""
                // As in fetchInteractionSummary, the business failure is an ApiError with the
                // "unknown" fallback for a missing code.
                return Result2.Failure(AppError.ApiError(code.ifBlank { "unknown" }, envelope.message ?: ""))
            }
            val data = envelope.data
                ?: return Result2.Failure(AppError.ApiError("no_data", "Server returned success without data"))
            // A successful envelope with data is converted by toLikeStatus, the same conversion
            // that likeSong and toggleLike use.
            return Result2.Success(data.toLikeStatus())
        } catch (e: ClientRequestException) {
            if (e.response.status == HttpStatusCode.Unauthorized) {
                // A 401 maps to AppError.Unauthorized() here as well.
                return Result2.Failure(AppError.Unauthorized())
            }
            // Prefer the response body as message; fall back to the exception message
            val body = runCatching { e.response.bodyAsText() }.getOrNull() ?: ""
            val status = e.response.status.value
            // body.ifBlank picks the server text when present, otherwise the exception message or
            // "".
            return Result2.Failure(AppError.HttpError(status, body.ifBlank { e.message ?: "" }, e))
        } catch (e: ServerResponseException) {
            return Result2.Failure(AppError.HttpError(e.response.status.value, e.message ?: "", e))
        } catch (e: UnresolvedAddressException) {
            return Result2.Failure(AppError.NetworkError(e.message ?: "", e))
        } catch (e: io.ktor.serialization.JsonConvertException) {
            return Result2.Failure(AppError.UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (e: Throwable) {
            return Result2.Failure(AppError.fromThrowable(e))
        }
    }

    /**
     * Fetches one page of a song's comments. sort and limit are always sent as query parameters,
     * and cursor is sent only when it is not null.
     */
    suspend fun listComments(
        songId: String,
        cursor: String?,
        limit: Int,
        sort: String
    ): Result2<CommunityCommentsPage> {
        try {
            // The path is built by concatenation around the escaped song id.
            val url = "api/v1/community/songs/" + songId.encodeURLPathPart() + "/comments"
            // The body is decoded in the same chain as the request, so a decoding failure is
            // raised inside the try and caught below.
            val listCommentsEnvelope = api.get(url) {
                parameter("sort", sort)
                parameter("limit", limit)
                if (cursor != null) {
                    // A null cursor leaves the parameter out entirely rather than sending an empty
                    // value.
                    parameter("cursor", cursor)
                }
            }.body<ListCommentsEnvelope>()
            // The step-by-step null handling gives the same result as the one-line forms
            // elsewhere. For example, code null becomes "" and then "unknown", and message null
            // becomes "".
            if (!listCommentsEnvelope.success) {
                var code = listCommentsEnvelope.code
                if (code == null) {
                    code = ""
                }
                // A blank code such as " " also becomes "unknown". A non-blank code is passed on
                // unchanged.
                val strOrEmpty = if (code.isBlank()) "unknown" else code
                var message = listCommentsEnvelope.message
                if (message == null) {
                    message = ""
                }
                return Result2.Failure(AppError.ApiBusiness(strOrEmpty, message))
            }
            // The data part of the envelope may be null even when success is true.
            val dataDto = listCommentsEnvelope.data
            // A null data object gives the fixed "no_data" error. Otherwise toUiModel builds the
            // page.
            return if (dataDto == null) Result2.Failure(AppError.ApiBusiness("no_data",
                "Server returned success without data")) else Result2.Success(dataDto.toUiModel())
        } catch (e: Throwable) {
            // A single catch sorts the exception with if checks that each return. Anything that
            // matches no check reaches fromThrowable at the end.
            if (e is ClientRequestException) {
                val response = e.response
                if (response.status == HttpStatusCode.Unauthorized) {
                    return Result2.Failure(AppError.UnauthorizedError())
                }
                // Prefer the response body as the error text, else the exception message.
                var body = runCatching { response.bodyAsText() }.getOrNull()
                if (body == null) {
                    body = ""
                }
                // The numeric status, such as 409, is kept as the HttpError status.
                val status = response.status.value
                if (body.isBlank()) {
                    body = e.message ?: ""
                }
                return Result2.Failure(AppError.HttpError(status, body, e))
            }
            if (e is ServerResponseException) {
                // A 5xx skips the body and uses the exception message.
                return Result2.Failure(AppError.HttpError(e.response.status.value, e.message ?: "", e))
            }
            if (e is UnresolvedAddressException) {
                // A failed host lookup becomes NetworkError.
                return Result2.Failure(AppError.NetworkError(e.message ?: "", e))
            }
            if (e is JsonConvertException) {
                // The prefix here is written with Unicode escapes and joined by concatenation, so
                // a null exception message turns into the text "null".
                return Result2.Failure(AppError.UnknownError("JSON \u89e3\u6790\u5931\u8d25: " + e.message, e))
            }
            return Result2.Failure(AppError.fromThrowable(e))
        }
    }

    /**
     * Same structure as listComments, for the replies of one comment. No sort parameter is sent,
     * only limit and an optional cursor.
     */
    suspend fun listReplies(
        commentId: String,
        cursor: String?,
        limit: Int
    ): Result2<CommunityRepliesPage> {
        try {
            // The comment id is escaped as one segment of the replies path.
            val url = "api/v1/community/comments/" + commentId.encodeURLPathPart() + "/replies"
            val listRepliesEnvelope = api.get(url) {
                parameter("limit", limit)
                // When cursor is null, the request carries only the limit parameter.
                if (cursor != null) {
                    parameter("cursor", cursor)
                }
            }.body<ListRepliesEnvelope>()
            // A business failure follows the same rules: a null or blank code becomes "unknown"
            // and a null message becomes "".
            if (!listRepliesEnvelope.success) {
                var code = listRepliesEnvelope.code
                if (code == null) {
                    code = ""
                }
                val strOrEmpty = if (code.isBlank()) "unknown" else code
                var message = listRepliesEnvelope.message
                if (message == null) {
                    message = ""
                }
                return Result2.Failure(AppError.ApiBusiness(strOrEmpty, message))
            }
            val dataDto = listRepliesEnvelope.data
            // toRepliesPage builds the CommunityRepliesPage from the data object. Missing data
            // gives "no_data".
            return if (dataDto == null) Result2.Failure(AppError.ApiBusiness("no_data",
                "Server returned success without data")) else Result2.Success(dataDto.toRepliesPage())
        } catch (e: Throwable) {
            // A 401 returns UnauthorizedError. Any other 4xx is mapped to HttpError with the body
            // text or the exception message.
            if (e is ClientRequestException) {
                val response = e.response
                if (response.status == HttpStatusCode.Unauthorized) {
                    return Result2.Failure(AppError.UnauthorizedError())
                }
                // Prefer the response body as the error text, else the exception message.
                var body = runCatching { response.bodyAsText() }.getOrNull()
                if (body == null) {
                    body = ""
                }
                val status = response.status.value
                if (body.isBlank()) {
                    body = e.message ?: ""
                }
                return Result2.Failure(AppError.HttpError(status, body, e))
            }
            // A 5xx keeps the status and the exception message only.
            if (e is ServerResponseException) {
                return Result2.Failure(AppError.HttpError(e.response.status.value, e.message ?: "", e))
            }
            if (e is UnresolvedAddressException) {
                return Result2.Failure(AppError.NetworkError(e.message ?: "", e))
            }
            if (e is JsonConvertException) {
                // The escaped prefix is joined to the message as in listComments.
                return Result2.Failure(AppError.UnknownError("JSON \u89e3\u6790\u5931\u8d25: " + e.message, e))
            }
            return Result2.Failure(AppError.fromThrowable(e))
        }
    }

    /**
     * Checks the length of the content before any request is made. The error text cites 300
     * characters, but the real limit and how characters are counted are decided by
     * TextLengthCounter.isWithinLimit.
     */
    suspend fun addComment(songId: String, content: String): Result2<CommunityComment> {
        // When the content is too long, the Failure uses the field name "content" and the network
        // is never contacted.
        if (!TextLengthCounter.isWithinLimit(content)) {
            return Result2.Failure(
                AppError.ValidationError("content", "Comment content must not exceed 300 characters")
            )
        }
        return try {
            // preparePost builds the request with its URL, content type and body, and execute()
            // then sends it and returns the response.
            val resp = api.preparePost {
                url("api/v1/community/songs/${songId.encodeURLPathPart()}/comments")
                contentType(ContentType.Application.Json)
                // The content is sent as given. Unlike the report text it is not trimmed or cut
                // here, so any cutting happens only through the length check above.
                setBody(PostCommentBody(content = content))
            }.execute()

            // The reply is decoded as PostCommentEnvelope. A shape mismatch raises
            // JsonConvertException.
            val envelope = resp.body<PostCommentEnvelope>()
            // A business failure falls back to "unknown" for a null or blank code.
            if (!envelope.success) {
                return Result2.Failure(
                    AppError.ApiBusiness(
                        code = envelope.code.orEmpty().ifBlank { "unknown" },
                        message = envelope.message.orEmpty(),
                    )
                )
            }
            // A successful envelope without data gives "no_data".
            val data = envelope.data
                ?: return Result2.Failure(
                    AppError.ApiBusiness("no_data", "Server returned success without data")
                )
            // toUiModel turns the new comment data into the CommunityComment model.
            Result2.Success(data.toUiModel())
        } catch (e: ClientRequestException) {
            if (e.response.status == HttpStatusCode.Unauthorized) {
                // A 401 maps to UnauthorizedError.
                return Result2.Failure(AppError.UnauthorizedError())
            }
            // Prefer the error body; fall back to the exception message when it is empty or unreadable.
            val responseText = runCatching { e.response.bodyAsText() }.getOrNull().orEmpty()
            // The HttpError is built with named arguments, but the values match the other methods:
            // status, chosen text and cause.
            Result2.Failure(
                AppError.HttpError(
                    status = e.response.status.value,
                    message = responseText.ifBlank { e.message.orEmpty() },
                    cause = e,
                )
            )
        } catch (e: ServerResponseException) {
            Result2.Failure(
                AppError.HttpError(
                    status = e.response.status.value,
                    message = e.message.orEmpty(),
                    cause = e,
                )
            )
        } catch (e: UnresolvedAddressException) {
            // A failed host lookup becomes NetworkError with named arguments.
            Result2.Failure(AppError.NetworkError(message = e.message.orEmpty(), cause = e))
        } catch (e: JsonConvertException) {
            // A decoding failure becomes UnknownError with the fixed prefix.
            Result2.Failure(
                AppError.UnknownError(
                    message = "JSON 解析失败: ${e.message}",
                    cause = e,
                )
            )
        } catch (e: Throwable) {
            Result2.Failure(AppError.fromThrowable(e))
        }
    }

    /**
     * Same as addComment, for a reply under commentId. The same length limit applies, and the
     * error text names "Reply" instead of "Comment".
     */
    suspend fun addReply(commentId: String, content: String): Result2<CommunityReply> {
        if (!TextLengthCounter.isWithinLimit(content)) {
            return Result2.Failure(
                AppError.ValidationError("content", "Reply content must not exceed 300 characters")
            )
        }
        return try {
            // The reply body reuses PostCommentBody, so a reply is sent with the same JSON shape
            // as a comment.
            val resp = api.preparePost {
                url("api/v1/community/comments/${commentId.encodeURLPathPart()}/replies")
                contentType(ContentType.Application.Json)
                setBody(PostCommentBody(content = content))
            }.execute()
            // The reply is decoded as PostReplyEnvelope.
            val envelope = resp.body<PostReplyEnvelope>()
            if (!envelope.success) {
                return Result2.Failure(
                    AppError.ApiBusiness(
                        envelope.code.orEmpty().ifBlank { "unknown" },
                        envelope.message.orEmpty()
                    )
                )
            }
            // A null data object gives "no_data".
            val dto = envelope.data
                ?: return Result2.Failure(
                    AppError.ApiBusiness("no_data", "Server returned success without data")
                )
            // The comment id passed in is attached to the reply model with targetCommentId.
            Result2.Success(dto.toUiModel(targetCommentId = commentId))
        } catch (e: ClientRequestException) {
            if (e.response.status == HttpStatusCode.Unauthorized) {
                // A 401 returns early with UnauthorizedError.
                return Result2.Failure(AppError.UnauthorizedError())
            }
            // Prefer the error body; fall back to the exception message when it is empty or unreadable.
            val responseText = runCatching { e.response.bodyAsText() }.getOrNull().orEmpty()
            Result2.Failure(
                AppError.HttpError(
                    status = e.response.status.value,
                    message = responseText.ifBlank { e.message.orEmpty() },
                    cause = e
                )
            )
        } catch (e: ServerResponseException) {
            // A 5xx is mapped from the status and the exception message.
            Result2.Failure(AppError.HttpError(e.response.status.value, e.message.orEmpty(), e))
        } catch (e: UnresolvedAddressException) {
            Result2.Failure(AppError.NetworkError(message = e.message.orEmpty(), cause = e))
        } catch (e: JsonConvertException) {
            // A decoding failure becomes UnknownError with the fixed prefix.
            Result2.Failure(AppError.UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (e: Throwable) {
            Result2.Failure(AppError.fromThrowable(e))
        }
    }

    /**
     * Posts the publish request with content as the JSON body and maps the envelope. The try is
     * the function's expression body, so each branch's value is the result.
     */
    suspend fun publishSong(songId: String, content: PublishSongContent?): Result2<PublishResult> =
        try {
            val response = api.post("api/v1/community/songs/${songId.encodeURLPathPart()}/publish") {
                contentType(ContentType.Application.Json)
                // content is set as the body as given, even when it is null.
                setBody(content)
            }.body<PublishEnvelope>()

            // Inside the success branch, the elvis return leaves the function early when data is
            // missing.
            when {
                response.success -> {
                    val d = response.data
                        ?: return Result2.Failure(AppError.ApiBusiness("no_data", "Server returned success without data"))
                    // toModel converts the data into the PublishResult.
                    Result2.Success(d.toModel())
                }
                else -> Result2.Failure(
                    AppError.ApiBusiness(
                        response.code.orEmpty().ifBlank {
                            "unknown"
                        }, response.message.orEmpty()
                    )
                )
            }
        } catch (e: ClientRequestException) {
            // A 401 gives UnauthorizedError without reading the body.
            if (e.response.status == HttpStatusCode.Unauthorized) {
                Result2.Failure(AppError.UnauthorizedError())
            } else {
                val body01 =
                    try {
                        // A body read that throws is caught and becomes null.
                        e.response.bodyAsText()
                    } catch (ignored: Throwable) {
                        null
                    }

                // An empty or unreadable error body falls back to the exception message
                Result2.Failure(
                    AppError.HttpError(
                        e.response.status.value, body01.orEmpty().ifBlank {
                            // The exception message is used only when the body text is null or
                            // blank.
                            e.message.orEmpty()
                        }, e
                    )
                )
            }
        } catch (e: ServerResponseException) {
            // A 5xx keeps the status and the exception message.
            Result2.Failure(AppError.HttpError(e.response.status.value, e.message.orEmpty(), e))
        } catch (e: UnresolvedAddressException) {
            Result2.Failure(AppError.NetworkError(e.message.orEmpty(), e))
        } catch (e: io.ktor.serialization.JsonConvertException) {
            Result2.Failure(
                AppError
                    .UnknownError("JSON 解析失败: ${e.message}", e)
            )
        } catch (t: Throwable) {
            // This method uses AppError.from for remaining exceptions, not fromThrowable.
            Result2.Failure(AppError.from(t))
        }

    /**
     * Records a play. The source is trimmed and upper-cased, and a blank source becomes "FEED".
     * For example " search " becomes "SEARCH" and "  " becomes "FEED". deviceId is only trimmed.
     */
    suspend fun reportPlay(songId: String, source: String, deviceId: String): Result2<Boolean> =
        try {
            // The song id is escaped as one segment of the plays path.
            val response = api.post("api/v1/community/songs/${songId.encodeURLPathPart()}/plays") {
                contentType(ContentType.Application.Json)
                setBody(
                    PlayReportBody(
                        source.trim().uppercase().ifBlank {
                            "FEED"
                        }, deviceId.trim()
                    )
                )
            }.body<PlayReportEnvelope>()
            // Success is read from the envelope's success field, as in publishSong.
            if (response.success) {
                // Any data in the envelope is ignored, and a successful play is reported as
                // Success(true).
                Result2.Success(true)
            } else {
                // A false success flag becomes ApiBusiness, with "unknown" for a missing or blank
                // code.
                Result2.Failure(
                    AppError
                        .ApiBusiness(response.code.orEmpty().ifBlank { "unknown" }, response.message.orEmpty())
                )
            }
        } catch (e: ClientRequestException) {
            if (e.response.status == HttpStatusCode.Unauthorized) {
                // A 401 maps to UnauthorizedError.
                Result2.Failure(AppError.UnauthorizedError())
            } else {
                val body02 =
                    try {
                        // A body read failure is caught and gives null, so the fallback to the
                        // exception message applies.
                        e.response.bodyAsText()
                    } catch (ignored: Throwable) {
                        null
                    }

                Result2.Failure(
                    AppError.HttpError(
                        e.response.status.value, body02.orEmpty().ifBlank {
                            e.message.orEmpty()
                        }, e
                    )
                )
            }
        } catch (e: ServerResponseException) {
            // A 5xx keeps the status and the exception message.
            Result2.Failure(AppError.HttpError(e.response.status.value, e.message.orEmpty(), e))
        } catch (e: UnresolvedAddressException) {
            Result2.Failure(AppError.NetworkError(e.message.orEmpty(), e))
        } catch (e: io.ktor.serialization.JsonConvertException) {
            Result2.Failure(
                AppError
                    .UnknownError("JSON 解析失败: ${e.message}", e)
            )
        } catch (t: Throwable) {
            // Remaining exceptions go through AppError.from, as in publishSong.
            Result2.Failure(AppError.from(t))
        }

    /**
     * Reduces reportPlay to a Boolean. Any failure, whether business, HTTP, network or parse,
     * gives false, and the error details are discarded.
     */
    suspend fun reportPlaySuccess(songId: String, source: String, deviceId: String): Boolean {
        val result = reportPlay(songId, source, deviceId)

        return result is Result2.Success
    }

    /**
     * true calls fetchCollections, which POSTs to the collections path, and false calls
     * fetchCollections2, which DELETEs it. The declared return type is Any?, so callers get the
     * Result2 only through a cast.
     */
    suspend fun loadSongs(songId: String, enabled: Boolean): Any? =
        if (enabled)
            fetchCollections(songId)
        else
            fetchCollections2(songId)

    // Adds (POST) or removes (DELETE) the like on a comment and maps the server reply.
    suspend fun toggleLike(commentId: String, isLike: Boolean): Result2<LikeStatus> = try {
        // The comment id is escaped into the comment likes path. Both verbs below use the same
        // path.
        val path = "api/v1/community/comments/${commentId.encodeURLPathPart()}/likes"
        // isLike = true sends POST and false sends DELETE. Both replies are decoded as
        // LikeEnvelope through the declared type.
        val response: LikeEnvelope = if (isLike) api.post(path).body() else api.delete(path).body()
        // takeIf turns a blank code into null, and the elvis then supplies "unknown".
        if (!response.success) {
            val code = response.code?.takeIf { it.isNotBlank() } ?: "unknown"
            val msg = response.message.orEmpty()
            Result2.Failure(AppError.ApiBusiness(code, msg))
        } else {
            val data = response.data
            // A null data object gives "no_data". Otherwise toLikeStatus builds the result.
            if (data == null) Result2.Failure(AppError.ApiBusiness("no_data", "Server returned success without data"))
            else Result2.Success(data.toLikeStatus())
        }
    } catch (e: ClientRequestException) {
        // A 401 maps to UnauthorizedError and no body is read.
        if (e.response.status == HttpStatusCode.Unauthorized) Result2.Failure(AppError.UnauthorizedError())
        else {
            // Prefer the server's error body; fall back to the exception message when it is blank.
            val serverMsg = runCatching { e.response.bodyAsText() }.getOrNull().orEmpty().ifBlank { e.message.orEmpty() }
            // serverMsg is the readable, non-blank body text, otherwise the exception message or
            // "".
            Result2.Failure(AppError.HttpError(e.response.status.value, serverMsg, e))
        }
    } catch (e: ServerResponseException) {
        // A 5xx keeps the status and the exception message.
        Result2.Failure(AppError.HttpError(e.response.status.value, e.message.orEmpty(), e))
    } catch (e: UnresolvedAddressException) {
        Result2.Failure(AppError.NetworkError(e.message.orEmpty(), e))
    } catch (e: JsonConvertException) {
        Result2.Failure(AppError.UnknownError("JSON 解析失败: ${e.message}", e))
    } catch (e: Throwable) {
        // Remaining exceptions are converted with AppError.toAppError.
        Result2.Failure(AppError.toAppError(e))
    }
    /**
     * like = true calls likeSong and false calls dislikeSong. These are two different endpoints,
     * not a toggle of one state.
     */
    suspend fun setLike(songId: String, like: Boolean) = if (like) likeSong(songId) else dislikeSong(songId)
    /**
     * Both branches call toggleLike with the same flag, so this gives the same result as
     * toggleLike(commentId, like).
     */
    suspend fun setReplyLike(commentId: String, like: Boolean) = if (like) toggleLike(commentId, true) else toggleLike(commentId, false)

    // Returns a cached share link when present; only successful fetches are cached.
    suspend fun shareSong(songId: String, channel: String): AppResult<SongShareLink> {
        // The lock is held across the network call, so concurrent shares run one at a time, and a
        // second caller for the same song and channel gets the cached link.
        return storage.withLock {
            // The cache key joins the song id and channel with '/', for example "42/wechat".
            // withLock is inline, so this return exits shareSong and the lock is still released.
            cache["$songId/$channel"]?.let { return AppResult.Success(it) }

            // The fetch runs while the lock is held. A slow request delays every other shareSong
            // call on this repository until it finishes.
            val result = fetchShare(songId, channel)
            // Only a Success is stored. A failed fetch leaves no entry, so the next call for the
            // same key tries the network again.
            if (result is AppResult.Success) {
                cache["$songId/$channel"] = result.value
            }
            // The fetched result is returned from withLock and becomes the return value of
            // shareSong.
            result
        }
    }

    /**
     * Fetches a share link with GET, passing channel as a query parameter. Only shareSong calls
     * it, under the lock.
     */
    private suspend fun fetchShare(songId: String, channel: String): AppResult<SongShareLink> {
        return try {
            val envelope = api.get("api/v1/community/songs/${songId.encodeURLPathPart()}/shares") {
                parameter("channel", channel)
            }.body<ShareEnvelope>()

            // A business failure turns a null or blank code into "unknown".
            if (!envelope.success) {
                val code = envelope.code?.takeIf { it.isNotBlank() } ?: "unknown"
                val msg = envelope.message.orEmpty()
                return AppResult.Failure(AppError.ApiBusiness(code, msg))
            }
            // A successful envelope without data gives "no_data".
            val data = envelope.data
                ?: return AppResult.Failure(AppError.ApiBusiness("no_data", "Server returned success without data"))
            // toShareInfo builds the SongShareLink and is given the song id as an argument.
            AppResult.Success(data.toShareInfo(songId))
        } catch (e: ClientRequestException) {
            // A 401 gives UnauthorizedError.
            if (e.response.status == HttpStatusCode.Unauthorized) {
                AppResult.Failure(AppError.UnauthorizedError())
            } else {
                // getOrDefault("") replaces a failed body read with "", which then falls back to
                // the exception message.
                val body = runCatching { e.response.bodyAsText() }.getOrDefault("")
                AppResult.Failure(AppError.HttpError(e.response.status.value, body.ifBlank { e.message ?: "" }, e))
            }
        } catch (e: ResponseException) {
            // This catches ResponseException, the parent type. After the ClientRequestException
            // case it handles 5xx and any other ResponseException subtype, using the exception
            // message.
            AppResult.Failure(AppError.HttpError(e.response.status.value, e.message ?: "", e))
        } catch (e: java.nio.channels.UnresolvedAddressException) {
            // The lookup exception is named by its full package path. It is the same type that is
            // imported at the top.
            AppResult.Failure(AppError.NetworkError(e.message ?: "", e))
        } catch (e: JsonConvertException) {
            // A decoding failure becomes UnknownError with the fixed prefix.
            AppResult.Failure(AppError.UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (e: Throwable) {
            AppResult.Failure(AppError.fromThrowable(e))
        }
    }

    // Loads the collection status of a song; every failure is mapped to an AppError.
    suspend fun fetchCollectionStatus(songId: String): Result2<CollectionStatus> {
        // The GET request is built by hand. The decoding and error mapping below differ from the
        // other collection methods.
        try {
            val builder = HttpRequestBuilder()
            builder.url("api/v1/community/songs/${songId.encodeURLPathPart()}/collections")
            builder.method = HttpMethod.Get
            // execute sends the GET request. A failing status surfaces as an exception caught
            // below.
            val response = HttpStatement(builder, api).execute()
            val type = typeOf<CollectionEnvelope>()
            // bodyNullable can return null. Casting a null to the non-null CollectionEnvelope
            // throws, and that exception lands in the final Throwable catch.
            val envelope = response.call.bodyNullable(
                TypeInfo(CollectionEnvelope::class, type),
            ) as CollectionEnvelope
            if (!envelope.success) {
                // The "unknown" fallback here uses the orEmpty/ifBlank form.
                val code = envelope.code.orEmpty().ifBlank { "unknown" }
                // ApiBusiness is used through its direct import, without the AppError prefix.
                return Result2.Failure(ApiBusiness(code, envelope.message.orEmpty()))
            }
            // A null data object gives "no_data". Otherwise only the collected flag is kept.
            val status = envelope.data
                ?: return Result2.Failure(ApiBusiness("no_data", "Server returned success without data"))
            return Result2.Success(CollectionStatus(status.collected))
        } catch (e: ClientRequestException) {
            if (e.response.status == HttpStatusCode.Unauthorized) {
                // UnauthorizedError comes from the direct import and is the same type that the
                // other methods reach through AppError.
                return Result2.Failure(UnauthorizedError())
            }
            // Prefer the server's error body; fall back to the exception message.
            var message = runCatching { e.response.bodyAsText() }.getOrNull() ?: ""
            val statusCode = e.response.status.value
            if (message.isBlank()) {
                message = e.message ?: ""
            }
            // HttpError is built through its direct import with status, message and cause.
            return Result2.Failure(HttpError(statusCode, message, e))
        } catch (e: ServerResponseException) {
            // A 5xx keeps the status and the exception message.
            return Result2.Failure(HttpError(e.response.status.value, e.message ?: "", e))
        } catch (e: UnresolvedAddressException) {
            return Result2.Failure(NetworkError(e.message ?: "", e))
        } catch (e: WrappedConversionException) {
            return Result2.Failure(ParseError("JSON 解析失败: ${e.message}", e))
        } catch (e: Throwable) {
            // Any remaining Throwable, including a failed cast of a null body, is converted by
            // fromThrowable.
            return Result2.Failure(AppError.fromThrowable(e))
        }
    }
}
