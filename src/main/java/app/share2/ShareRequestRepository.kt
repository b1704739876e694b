/*
 * Stores the pending social-share requests as one JSON array string in a PendingStore, to meet the
 * ShareConfig contract. setPlatforms turns each request into an object holding its id, its channel
 * and phase names, and its start time in epoch milliseconds. getPlatforms parses that text back
 * and drops any entry that cannot be rebuilt. An empty list clears the store instead of writing an
 * empty array, and stored text that cannot be parsed at all reads back as an empty list.
 */
package app.share2

import android.content.Context
import app.share.api.PendingSocialShareRequest
import app.share.api.SharePlatform
import app.share.api.ShareConfig
import app.share.api.ShareState
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class ShareRequestRepository(
    private val preferences: PendingStore,
) : ShareConfig {
    /**
     * The application context is used so the store keeps no reference to an Activity, and the
     * preferences are private to the app.
     */
    constructor(context: Context) : this(
        PendingShareStore(context.applicationContext.getSharedPreferences("happyshrimp.social-share.requests", Context.MODE_PRIVATE))
    )

    override fun getPlatforms(): List<PendingSocialShareRequest> {
        // Null or blank stored text returns an empty list without parsing.
        val payload = preferences.read().takeUnless { it.isNullOrBlank() } ?: return emptyList()
        return runCatching {
            // Any exception discards the whole list: malformed JSON, a top-level value that is not
            // an array, an element that is not an object, or a field holding an object or array.
            Json.parseToJsonElement(payload).jsonArray.mapNotNull { it.jsonObject.toPendingSocialShareRequest() }
        }.getOrDefault(emptyList())
    }

    override fun setPlatforms(requests: List<PendingSocialShareRequest>) {
        // Removing the value leaves a later read with nothing stored, so it returns an empty list.
        if (requests.isEmpty()) {
            preferences.clear()
            return
        }
        val array = buildJsonArray {
            requests.forEach { request ->
                add(buildJsonObject {
                    put("request_id", request.requestId)
                    put("channel", request.channel.name)
                    put("phase", request.phase.name)
                    // Only millisecond precision survives, so any finer part of the Instant is
                    // lost on the round trip.
                    put("started_at", request.startedAt.toEpochMilliseconds())
                })
            }
        }
        preferences.save(array.toString())
    }

    private fun JsonObject.primitive(key: String): JsonPrimitive? = this[key]?.jsonPrimitive

    // Entries with a missing, blank or unknown field are skipped.
    private fun JsonObject.toPendingSocialShareRequest(): PendingSocialShareRequest? {
        val requestId = primitive("request_id")?.contentOrNull?.takeIf { it.isNotBlank() } ?: return null
        // Enum names must match exactly and are case-sensitive, so an entry saved under a renamed
        // constant is dropped on read.
        val channel = primitive("channel")?.contentOrNull?.let { value -> SharePlatform.entries.find { it.name == value } } ?: return null
        val phase = primitive("phase")?.contentOrNull?.let { value -> ShareState.entries.find { it.name == value } } ?: return null
        // A fractional value such as 12.5 gives null, and the entry is skipped.
        val startedAt = primitive("started_at")?.longOrNull ?: return null
        return PendingSocialShareRequest(requestId, channel, phase, Instant.fromEpochMilliseconds(startedAt))
    }

    private companion object
}
