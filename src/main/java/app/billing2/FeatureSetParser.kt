/*
 * Turns a JSON string array into a ChannelAllowlist. It falls back to ChannelAllowlist.DEFAULT for
 * null, blank or unparsable input, and for any entry that normalizes to empty.
 */
package app.billing2

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class FeatureSetParser {

    /** 将 JSON 列表转换为频道门禁集合，遇到脏数据统一走默认白名单降级。 */
    fun parseFeatureSet(raw: String?): ChannelAllowlist {
        if (raw.isNullOrBlank()) return ChannelAllowlist.DEFAULT
        val codes = runCatching {
            json.decodeFromString<List<String>>(raw)
        }.getOrNull()
                ?.map(ChannelCodes::normalize)
                ?: return ChannelAllowlist.DEFAULT

        // An empty array "[]" passes this check and yields an empty allowlist, not the default.
        if (codes.isNotEmpty() && codes.any { it.isEmpty() }) return ChannelAllowlist.DEFAULT
        return ChannelAllowlist(codes.toSet())
    }

    private companion object {
        private val json = Json {
            isLenient = false
        }
    }
}
