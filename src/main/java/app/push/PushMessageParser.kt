/*
 * Turns a raw JSON push body into a PushMessage, or null when the body is blank or not valid JSON.
 * Each field is looked up at the top level first and then in an "exts" object, which may arrive as
 * a nested object or as a JSON string. The two music generation types get their title and text
 * from resolveNotificationCopy, which layers remote config copy over the payload and local string
 * resources. Other types use the payload with a default title, and a deeplink is kept only when
 * its scheme matches SCHEME.
 */
package app.push

import android.content.Context
import android.net.Uri
import android.util.Log
import app.orange.RemoteConfig
import app.resources.ResourceIds
import org.json.JSONArray
import org.json.JSONObject

internal object PushMessageParser {
    private const val TAG = "PushMessageParser"
    private const val SCHEME = "happyshrimp"

    /** 将推送消息 JSON 解析为 PushMessage */
    fun parse(context: Context, messageId: String?, body: String?): PushMessage? {
        if (body.isNullOrBlank()) {
            Log.w(TAG, "parse: empty body, skip")
            return null
        }
        // Any exception thrown while reading the JSON is caught here, logged below, and turned
        // into a null result.
        return runCatching {
            val json = JSONObject(body)
            val exts = readNestedObject(json, "exts")
            val bizType = json.firstString(exts, "bizType")
            val eventId = json.firstString(exts, "eventId")
            val generationId = json.firstString(exts, "generationId")
            // An empty top-level list falls through to exts, and a missing key gives an empty list
            // rather than null.
            val songIds = json.readStringList(exts, "songIds")
            val songName = json.firstString(exts, "songName")
            val coverUrl = json.firstString(exts, "coverUrl")
            val rawTitle = json.optString("title").trim()
            // "content" is read only when "text" is blank after trimming.
            val rawText = json.optString("text").trim().ifBlank { json.optString("content").trim() }

            val (title, text) = if (
                bizType == "music_generation_completed" ||
                bizType == "music_generation_failed"
            ) {
                context.resolveNotificationCopy(
                    type = bizType,
                    songNameRaw = songName,
                    titleRaw = rawTitle,
                    textRaw = rawText
                )
            } else {
                // For other types the text may stay empty, and only the title gets a resource
                // fallback.
                ResolvedCopy(
                    title = rawTitle.ifBlank { context.getString(ResourceIds.pushDefaultTitle) },
                    text = rawText
                )
            }

            // A blank url gets the profile deeplink only for the two generation types; all other
            // types end up with no deeplink.
            val rawDeeplink = json.firstString(exts, "url").orEmpty()
                .ifBlank {
                    when (bizType) {
                        "music_generation_completed", "music_generation_failed" -> profileDeeplink
                        else -> ""
                    }
                }
            // Comparison is case-insensitive, and a URL with any other scheme or none, such as an
            // https link, yields a null deeplink.
            val deeplink = rawDeeplink.takeIf { it.isNotBlank() && Uri.parse(rawDeeplink).scheme.equals(SCHEME, true) }
            PushMessage(
                messageId = messageId,
                title = title,
                text = text,
                deeplink = deeplink,
                bizType = bizType,
                eventId = eventId,
                generationId = generationId,
                songIds = songIds,
                songName = songName,
                coverUrl = coverUrl
            )
        }.onFailure {
            Log.e(TAG, "parse: invalid Agoo message", it)
        }.getOrNull()
    }

    private fun Context.resolveNotificationCopy(
        type: String?,
        songNameRaw: String?,
        titleRaw: String,
        textRaw: String
    ): ResolvedCopy {
        // Any type other than "music_generation_failed" gets the completion fallback, not only
        // "music_generation_completed".
        val songName = songNameRaw?.takeIf { it.isNotBlank() } ?: getString(
            if (type == "music_generation_failed") {
                ResourceIds.generationFailedSongNameFallback
            } else {
                ResourceIds.generationCompleteSongNameFallback
            }
        )
        // Missing, blank or invalid config JSON yields null here, and the local title and text are
        // then used unchanged.
        val config = parseNotificationConfig(
            RemoteConfig.getString(
                "happyMusicAndroid",
                if (type == "music_generation_failed") {
                    "notification_generation_failed"
                } else {
                    "notification_generation_complete"
                },
                ""
            )
        )
        val title = titleRaw.ifBlank {
            getString(
                if (type == "music_generation_failed") {
                    ResourceIds.generationFailedTitle
                } else {
                    ResourceIds.generationCompleteTitle
                }
            )
        }
        // The song name fills the format argument of the local text resource.
        val text = textRaw.ifBlank {
            getString(
                if (type == "music_generation_failed") {
                    ResourceIds.generationFailedText
                } else {
                    ResourceIds.generationCompleteText
                },
                songName
            )
        }
        // 远程配置的文案为空时退回本地文案，两者都会替换 ${songName} 占位符
        return ResolvedCopy(
            title = config?.title?.ifBlank { title }?.replace("\${songName}", songName)
                ?: title,
            text = config?.content?.ifBlank { text }?.replace("\${songName}", songName)
                ?: text
        )
    }

    /**
     * Missing keys read as "", so a config without "title" still falls back to the local title
     * below.
     */
    private fun parseNotificationConfig(jsonString: String?): GenerationNotificationConfig? {
        if (jsonString.isNullOrBlank()) return null
        return runCatching {
            val json = JSONObject(jsonString)
            GenerationNotificationConfig(
                title = json.optString("title").trim(),
                content = json.optString("content").trim()
            )
        }.onFailure {
            Log.w(TAG, "parseGenerationConfig: invalid Orange JSON, use messageBody fallback")
        }.getOrNull()
    }

    /**
     * Accepts either a nested object or a string holding JSON; a string that fails to parse is
     * dropped silently as null.
     */
    private fun readNestedObject(json: JSONObject, key: String): JSONObject? = when (val value = json.opt(key)) {
        is JSONObject -> value
        is String -> value.takeIf { it.isNotBlank() }?.let { rawValue ->
            runCatching { JSONObject(rawValue) }.getOrNull()
        }
        else -> null
    }

    private fun JSONObject.firstString(exts: JSONObject?, key: String): String? {
        // The top-level value wins even when exts holds a different one.
        readTrimmedString(key)?.let { return it }
        return exts?.readTrimmedString(key)
    }

    private fun JSONObject.readStringList(exts: JSONObject?, key: String): List<String> {
        val direct = readStringArray(key)
        if (direct.isNotEmpty()) return direct
        return exts?.readStringArray(key) ?: emptyList()
    }

    /**
     * Non-string values are stringified, so a numeric 42 becomes "42"; JSON null and blank text
     * both read as null.
     */
    private fun JSONObject.readTrimmedString(key: String): String? =
        when (val value = opt(key)) {
            null, JSONObject.NULL -> null
            else -> (value as? String ?: value.toString()).trim().takeIf(String::isNotBlank)
        }

    private fun JSONObject.readStringArray(key: String): List<String> {
        // Like readNestedObject, this accepts a real array or a string holding one, and an
        // unparseable string gives an empty list.
        val array = when (val value = opt(key)) {
            is JSONArray -> value
            is String -> value.takeIf { it.isNotBlank() }?.let { rawArray ->
                runCatching { JSONArray(rawArray) }.getOrNull()
            }
            else -> null
        } ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                // Elements are trimmed and empty ones dropped, so [" a ", ""] yields ["a"].
                array.optString(index).trim().takeIf(String::isNotEmpty)?.let(::add)
            }
        }
    }

    private data class GenerationNotificationConfig(
        val title: String,
        val content: String
    )

    private data class ResolvedCopy(
        val title: String,
        val text: String
    )
}
