/*
 * Reads a JSON array of channel objects into a ShareChannelConfig list. It uses the raw text first
 * and turns to the fallback text only when the raw text fails to parse as a whole.
 */
package app.share2

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** 解析分享渠道配置, 解析失败时使用 fallback. */
object ShareConfigParser {
    /**
     * 先解析 raw, 失败时解析 fallback, 均失败时返回空列表.
     */
    fun parseConfigsWithFallback(raw: String, fallback: String): List<ShareChannelConfig> {
        // An empty array still counts as success, so a raw value of "[]" returns an empty list and
        // the fallback is never tried.
        return parseConfigs(raw) ?: parseConfigs(fallback) ?: emptyList()
    }

    private fun parseConfigs(raw: String): List<ShareChannelConfig>? {
        // Any exception, such as invalid JSON, a non-array root or a non-object element, throws
        // away the whole list instead of skipping that one entry.
        return runCatching {
            Json.parseToJsonElement(raw).jsonArray.mapNotNull { element ->
                val obj = element.jsonObject
                // The key is trimmed and lowercased, so " WeiXin " becomes "weixin".
                val key = obj["key"]?.jsonPrimitive?.content?.trim()?.lowercase().orEmpty()
                if (key.isEmpty()) return@mapNotNull null
                // An "enable" or "sdk" field that is missing or is not a boolean counts as false.
                ShareChannelConfig(
                    key = key,
                    enabled = obj["enable"]?.jsonPrimitive?.booleanOrNull ?: false,
                    usesSdk = obj["sdk"]?.jsonPrimitive?.booleanOrNull ?: false,
                )
            }
        }.getOrNull()
    }
}
