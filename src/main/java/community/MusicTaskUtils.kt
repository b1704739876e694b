/*
 * Reads song ids and trimmed strings out of loosely typed JSON objects, tolerating missing fields
 * and values of the wrong type, and decides from status strings whether a generation failed. The
 * public functions only delegate to private helpers. findSongId tries single-id fields first, then
 * falls back to the songIds field, which extractSongIds walks recursively. Every string read goes
 * through readTrimmedString, so blank or non-primitive values count as absent.
 */
package community

import app.network3.HttpClientFactory
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// 从 JSON 对象中提取 songId（兼容字段缺失/类型不一致）
fun findSongId(obj: JsonObject): String? {
    return findFirstSongId(obj)
}

fun isGenerationFailed(
    streamStatus: String?,
    streamStage: String?,
    chartsStatus: String?,
): Boolean {
    return isFailedStatus(streamStatus, streamStage, chartsStatus)
}

fun getTrimmedString(
    obj: JsonObject,
    key: String,
): String? {
    return readTrimmedString(obj, key)
}

fun InboxMessage.musicTaskExtra(): InboxNotificationExtra {
    return InboxNotificationExtra.parse(extraData)
}

private fun findFirstSongId(obj: JsonObject): String? {
    // The sequence is lazy, so keys are read in this order and a later key is read only when
    // earlier ones are missing or blank; a blank songId with contentId "42" yields "42".
    val primaryKeys = sequenceOf("songId", "contentId", "targetSongId")
    val primary = primaryKeys
        .mapNotNull { key -> readStringForKey(obj, key) }
        .firstOrNull()
    if (primary != null) return primary

    val raw = obj["songIds"] ?: return null
    val ids = extractSongIds(raw)
    return ids.firstOrNull()
}

private fun extractSongIds(raw: JsonElement): List<String> {
    return when (raw) {
        is JsonNull -> emptyList()
        is JsonArray -> raw.mapNotNull { extractSongIds(it).firstOrNull() }
        is JsonPrimitive -> {
            val content = raw.contentOrNull?.trim().orEmpty()
            if (content.isEmpty()) {
                emptyList()
            } else {
                // 字符串形式的 JSON 数组：尝试解析，失败时按单个 id 处理
                if (content.startsWith("[")) {
                    // A string that starts with a bracket but fails to parse is kept whole as a
                    // single id.
                    runCatching { extractSongIds(HttpClientFactory.json.parseToJsonElement(content)) }
                        .getOrElse { listOf(content) }
                } else {
                    listOf(content)
                }
            }
        }

        is JsonObject -> {
            // Object elements are checked for songId, then contentId, then id.
            val id = readTrimmedString(raw, "songId")
                ?: readTrimmedString(raw, "contentId")
                ?: readTrimmedString(raw, "id")
            listOfNotNull(id)
        }
    }
}

private fun readStringForKey(obj: JsonObject, key: String): String? {
    return readTrimmedString(obj, key)
}

private fun readTrimmedString(obj: JsonObject, key: String): String? {
    return when (val value = obj[key]) {
        // Numbers and booleans are primitives too, so their text content is returned.
        null, is JsonNull -> null
        is JsonPrimitive -> value.content.trim().takeIf { it.isNotEmpty() }
        else -> null
    }
}

private fun isFailedStatus(streamStatus: String?, streamStage: String?, chartsStatus: String?): Boolean {
    val status = streamStatus
    // The nullable equals extension returns false for a null status rather than throwing.
    if (status.equals("music_generation_failed", ignoreCase = true)) return true
    if (streamStage?.startsWith("music_generation_failed", ignoreCase = true) == true) return true
    // Only the charts status is compared against exact values, in uppercase, while the stage
    // matches by prefix.
    val charts = chartsStatus?.uppercase().orEmpty()
    return charts == "FAILED" || charts == "FAILURE" || charts == "GENERATION_FAILED"
}
