/*
 * Wraps an HTTP client to call a music generation backend. Each public call posts a JSON body
 * through send, decodes an envelope that has a success flag and optional data, and builds a
 * Result2 inside guard, which also turns thrown HTTP, network and parse errors into AppError
 * failures. Other methods are built on these: some swallow failures as null or empty values,
 * listAllGenerations follows cursors, and listMyGenerationsWithDetails merges batch details into a
 * list page. Every batch fetch also reports its outcome to GenerationTracker.
 */
package music.create

import app.share.result.AppError
import app.share.result.Result2
import io.ktor.serialization.JsonConvertException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonArray
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import java.nio.channels.UnresolvedAddressException

/**
 * Paths are passed to post unchanged, so any base URL comes from the client's own setup;
 * clientPlatform is sent only on standard creation requests.
 */
class GenerationApi(
    private val httpClient: HttpClient,
    private val clientPlatform: String?
) {

    /**
     * Leaves clientPlatform null, so no X-Client-Platform header is ever sent.
     */
    constructor(httpClient: HttpClient) : this(httpClient, null)

    public suspend fun createGeneration(
        prompt: String,
        model: String?,
        batchSize: Int,
        title: String?,
        lyrics: String?,
        style: String?,
        negativeTags: String?,
        instrumental: Boolean,
        vocalGender: String?,
        source: String?,
        sourceSongId: String?,
        refAudios: List<CreateReferenceAudio>,
        versionId: String?,
        configEnv: String?,
        mode: GenerationMode
    ): Result2<GenerationHandle> = guard {
        val path = when (mode) {
            GenerationMode.Standard -> "api/v1/generation/create"
            GenerationMode.Streaming -> "api/v1/generation/stream/submit"
        }
        // The platform header goes only with Standard mode; a Streaming submit never carries it,
        // even when clientPlatform is set.
        val response = send(
            path = path,
            body = CreateGenBody(
                prompt = prompt,
                model = model,
                batchSize = batchSize,
                title = title,
                lyrics = lyrics,
                style = style,
                negativeTags = negativeTags,
                instrumental = instrumental,
                vocalGender = vocalGender,
                source = source,
                sourceSongId = sourceSongId,
                refAudios = ResponseMappers.parseReferenceList(refAudios),
                extParams = ResponseMappers.buildVersionParams(versionId, configEnv, instrumental)
            ),
            platform = clientPlatform.takeIf { mode == GenerationMode.Standard }
        )
        // A body that fails to decode throws JsonConvertException, which guard turns into an
        // AppError.Parse failure.
        val env = response.body<CreateGenEnvelope>()
        if (!env.success) return@guard Result2.Failure(env.toResult())
        // Null data and a blank generationId give the same code and message, so callers cannot
        // tell the two apart.
        val data = env.data
            ?: return@guard Result2.Failure(AppError.ApiBusiness("no_data", "Server returned success without a generationId"))
        if (data.generationId.isBlank()) {
            return@guard Result2.Failure(AppError.ApiBusiness("no_data", "Server returned success without a generationId"))
        }
        // created must be exactly true, so null and false both fail a streaming submit.
        if (mode == GenerationMode.Streaming && data.created != true) {
            return@guard Result2.Failure(AppError.ApiBusiness("invalid_streaming_response", "Streaming submit was not acknowledged as created"))
        }
        // A streaming submit needs at least one id and no blank ids; for example ["a", ""] fails,
        // while Standard mode accepts an empty list.
        if (mode == GenerationMode.Streaming &&
            (data.songIds.isEmpty() || data.songIds.any { it.isBlank() })
        ) {
            return@guard Result2.Failure(AppError.ApiBusiness("invalid_streaming_response", "Streaming submit returned invalid songIds"))
        }
        // A null status becomes an empty string, and created stays nullable.
        Result2.Success(
            GenerationHandle(
                generationId = data.generationId,
                songIds = data.songIds,
                status = data.status.orEmpty(),
                created = data.created,
                submitMode = mode
            )
        )
    }

    public suspend fun listMyGenerations(
        status: String? = null,
        cursor: String? = null,
        limit: Int = 20
    ): Result2<MyGenerationsPage> = guard {
        val response = send(
            path = "api/v1/generation/list-mine",
            body = ListMyGenBody(status = status, cursor = cursor, limit = limit)
        )
        val env = response.body<ListMyGenEnvelope>()
        // This envelope builds its error with toError, not toResult as on the create path.
        if (!env.success) return@guard Result2.Failure(env.toError())
        val data = env.data
            ?: return@guard Result2.Failure(AppError.ApiBusiness("no_data", "Server returned success without data"))
        val items = data.items.map { it.toSummary() }
        // A blank cursor counts as the end, just as null does.
        val nextCursor = data.nextCursor?.takeIf { it.isNotBlank() }
        Result2.Success(MyGenerationsPage(items, nextCursor))
    }

    // Follows the cursors to the end; gives null on a failed page or a repeated cursor.
    public suspend fun listAllGenerations(): List<MyGeneration>? {
        // Items from every page collect here and are deduplicated only once the last page arrives.
        val all = mutableListOf<MyGeneration>()
        // The first request's null cursor is never recorded; only cursors returned by the server
        // are tracked.
        val seenCursors = mutableSetOf<String>()
        var cursor: String? = null

        while (true) {
            // A failure on any page drops all items collected so far and returns null.
            val page = when (val result = listMyGenerations(status = "ALL", cursor = cursor, limit = 100)) {
                is Result2.Success -> result.value
                is Result2.Failure -> return null
            }
            all += page.items
            // Example: cursors null, then c1, then c2, then none gives pages one to three merged,
            // keeping the first item for each generationId.
            val nextCursor = page.nextCursor ?: return all.distinctBy { it.generationId }
            // If the server returns c1 again, add returns false and the loop ends with null
            // instead of repeating forever.
            if (!seenCursors.add(nextCursor)) return null
            cursor = nextCursor
        }
    }

    /**
     * Blank ids are removed first, but the request is still sent when none remain; any failure
     * yields an empty list.
     */
    public suspend fun batchGetNonBlankGenerations(generationIds: List<String>): List<MyGeneration> =
        batchGetSafely(generationIds.filter { it.isNotBlank() }).map { ResponseMappers.parseJobDetail(it) }

    public suspend fun batchGetGenerations(generationIds: List<String>): Result2<List<GenerationDetailDomain>> =
        guard {
            val response = send(
                path = "api/v1/generation/batch-get",
                body = BatchGetBody(generationIds = generationIds)
            )
            // The server's success flag is checked before data, so a failed envelope never reaches
            // the mapping.
            val env = response.body<BatchGetEnvelope>()
            if (!env.success) return@guard Result2.Failure(env.toResult())
            val data = env.data
                ?: return@guard Result2.Failure(AppError.ApiBusiness("no_data", "Server returned success without data"))
            Result2.Success(data.items.map { it.toModel() })
        }.also { result ->
            when (result) {
                is Result2.Success -> GenerationTracker.onPollTick(result.value)
                is Result2.Failure -> GenerationTracker.onPollFetchFailed(generationIds, result.error)
            }
        }

    /**
     * A failure gives an empty list, so it looks the same as a batch with no matches.
     */
    public suspend fun batchGetSafely(generationIds: List<String>): List<GenerationDetailDomain> =
        when (val result = batchGetGenerations(generationIds)) {
            is Result2.Success -> result.value
            is Result2.Failure -> emptyList()
        }

    /**
     * A failure gives an empty page with a null cursor, so it looks like the end of the list.
     */
    public suspend fun listMyGenerationsPage(
        status: String?,
        cursor: String?,
        limit: Int
    ): MyGenerationsPage = when (val result = listMyGenerations(status = status, cursor = cursor, limit = limit)) {
        is Result2.Success -> result.value
        is Result2.Failure -> MyGenerationsPage(emptyList(), null)
    }

    /**
     * Only the first page is fetched, and only its active items get details.
     */
    public suspend fun listMyGenerationsWithDetails(limit: Int): MyGenerationsPage {
        val page = listMyGenerationsPage(status = "ALL", cursor = null, limit = limit)
        val activeIds = page.items.filter { it.isActive }.map { it.generationId }
        // With no active items, the second request is skipped.
        if (activeIds.isEmpty()) return page
        // If the batch fails, the map is empty and every item is returned unchanged.
        val detailsById = batchGetSafely(activeIds).associateBy { it.generationId }
        return page.copy(
            items = page.items.map { item ->
                val detail = detailsById[item.generationId] ?: return@map item
                // Detail values replace item values only when useful; for example, a status of ""
                // and a batchSize of 0 keep the item's own values, and songs are replaced only
                // when the detail has some.
                item.copy(
                    status = detail.status.ifBlank { item.status },
                    batchSize = detail.batchSize.takeIf { it > 0 } ?: item.batchSize,
                    songs = detail.songs.takeIf { it.isNotEmpty() }
                        ?.map { ResponseMappers.parseTrackDetail(it) }
                        ?: item.songs
                )
            }
        )
    }

    public suspend fun getModelVersions(): Result2<List<GenerationModelVersion>> = guard {
        // The type argument is explicit because a null body gives nothing to infer from, and send
        // then sets no content type or body.
        val response = send<Unit>("api/v1/generation/versions", null)
        val env = response.body<ModelVersionsEnvelope>()
        if (!env.success) return@guard Result2.Failure(env.toError())
        val data = env.data
            ?: return@guard Result2.Failure(AppError.ApiBusiness("no_data", "Server returned success without data"))
        // Keeps the first version for each id.
        val seenIds = LinkedHashSet<Any?>()
        Result2.Success(
            (data.versions as? JsonArray).orEmpty().mapNotNull { version ->
                ResponseMappers.parseVersionDetail(version)?.takeIf { seenIds.add(it.versionId) }
            }
        )
    }

    /**
     * Reuses the creation body shape without title, lyrics, extParams or the platform header;
     * fields not passed keep CreateGenBody's defaults.
     */
    public suspend fun getPrice(
        prompt: String = "生成",
        model: String? = null,
        batchSize: Int = 2,
        instrumental: Boolean = false,
        source: String? = "ORIGINAL",
        sourceSongId: String? = null,
        refAudios: List<CreateReferenceAudio> = emptyList()
    ): Result2<GenerationPrice> = guard {
        val response = send(
            path = "api/v1/generation/price",
            body = CreateGenBody(
                prompt = prompt,
                model = model,
                batchSize = batchSize,
                instrumental = instrumental,
                source = source,
                sourceSongId = sourceSongId,
                refAudios = ResponseMappers.parseReferenceList(refAudios)
            )
        )
        val env = response.body<PriceEnvelope>()
        if (!env.success) return@guard Result2.Failure(env.toResult())
        val data = env.data
            ?: return@guard Result2.Failure(AppError.ApiBusiness("no_data", "Server returned success without a price"))
        // Price and originalPrice map to cost and originalCost.
        Result2.Success(GenerationPrice(cost = data.price, originalCost = data.originalPrice))
    }

    /**
     * Any failure from getPrice, HTTP or business, becomes null.
     */
    public suspend fun getPriceOrNull(
        prompt: String = "生成",
        model: String? = null,
        batchSize: Int = 2,
        instrumental: Boolean = false,
        source: String? = "ORIGINAL",
        sourceSongId: String? = null,
        refAudios: List<CreateReferenceAudio> = emptyList()
    ): GenerationPrice? = (getPrice(
        prompt = prompt,
        model = model,
        batchSize = batchSize,
        instrumental = instrumental,
        source = source,
        sourceSongId = sourceSongId,
        refAudios = refAudios
    ) as? Result2.Success)?.value

    public suspend fun getSongDisplay(songId: String): Result2<RecreateRecipe> = guard {
        val response = send(
            path = "api/v1/song/batch-get-for-display",
            body = SongDisplayBody(songIds = listOf(songId))
        )
        val env = response.body<SongDisplayEnvelope>()
        // The first song is read before the success check, but it is only used once success is
        // confirmed.
        val song = env.data?.songs?.firstOrNull()
        if (!env.success) return@guard Result2.Failure(env.toStatus())
        if (song == null) return@guard Result2.Failure(AppError.ApiBusiness("not_found", "Song recipe not found"))
        val recipe = song.complexPlainRepresentationText
        // Example: prompt "", lyrics "", no references and templateBizId "t1" skip this branch but
        // pass the next one; if all are empty the result is empty_recipe.
        if (recipe.prompt.isNotBlank() || recipe.lyrics.isNotBlank() || recipe.references.isNotEmpty()) {
            return@guard Result2.Success(recipe)
        }
        if (!recipe.templateBizId.isNullOrBlank()) return@guard Result2.Success(recipe)
        return@guard Result2.Failure(AppError.ApiBusiness("empty_recipe", "Song has no reusable recipe"))
    }

    /**
     * Not found, empty recipe and transport errors all become null.
     */
    public suspend fun getSongRecipe(songId: String): RecreateRecipe? = (getSongDisplay(songId) as? Result2.Success)?.value

    // Runs a request and maps HTTP, network and parse failures to an AppError.
    private suspend inline fun <T> guard(block: () -> Result2<T>): Result2<T> =
        try {
            // The block's return@guard exits go through this try, so early failures in callers are
            // returned as they are.
            block()
        } catch (e: ClientRequestException) {
            // A 401 maps to Unauthorized with no body read; other client errors keep the status
            // code.
            if (e.response.status == HttpStatusCode.Unauthorized) {
                Result2.Failure(AppError.Unauthorized())
            } else {
                // runCatching stops a failed body read from escaping, and the exception message is
                // used when the body is blank.
                val errorBody = runCatching { e.response.bodyAsText() }.getOrNull().orEmpty()
                val code = e.response.status.value
                Result2.Failure(AppError.Http(code, errorBody.ifBlank { e.message ?: "" }, e))
            }
        } catch (e: ServerResponseException) {
            // For server errors the body is not read; only the status and message are kept.
            Result2.Failure(AppError.Http(e.response.status.value, e.message ?: "", e))
        } catch (e: UnresolvedAddressException) {
            // An unresolved host maps to a network failure, not an HTTP failure.
            Result2.Failure(AppError.Network(e.message ?: "", e))
        } catch (e: JsonConvertException) {
            Result2.Failure(AppError.Parse("JSON 解析失败: " + e.message, e))
        } catch (e: Throwable) {
            // Anything not caught above goes through AppError.fromThrowable, so guard never
            // rethrows.
            Result2.Failure(AppError.fromThrowable(e))
        }

    /**
     * reified keeps B's type at the call site, which setBody needs to serialize the request body.
     */
    private suspend inline fun <reified B : Any> send(
        path: String,
        body: B?,
        platform: String? = null
    ): HttpResponse = httpClient.post(path) {
        // The header is added only for a non-null value, so a null platform sends no header at
        // all.
        if (platform != null) header("X-Client-Platform", platform)
        // A null body means a bare POST with no content type.
        if (body != null) {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
    }
}
