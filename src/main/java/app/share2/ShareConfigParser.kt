package app.share2

import tk.c_2
import tk.e
import tk.l
import tk.m
import tk.n

/** 解析分享渠道配置, 解析失败时使用 fallback. */
object ShareConfigParser {
    /**
     * 先解析 raw, 失败时解析 fallback, 均失败时返回空列表.
     */
    fun parseConfigsWithFallback(raw: String, fallback: String): List<ShareChannelConfig> {
        // The fallback is used only when raw throws. A raw value that yields an empty list is
        // kept.
        return parseConfigs(raw) ?: parseConfigs(fallback) ?: emptyList()
    }

    private fun parseConfigs(raw: String): List<ShareChannelConfig>? {
        // Any exception discards the whole list, so one bad entry rejects all of raw.
        return runCatching {
            c_2.d.f(raw).l().mapNotNull { element ->
                val obj = element.m()
                val key = obj["key"]?.n()?.a()?.trim()?.lowercase().orEmpty()
                // Entries whose key is missing or blank are skipped. Missing enable or sdk flags
                // default to false.
                if (key.isEmpty()) return@mapNotNull null
                ShareChannelConfig(
                    key = key,
                    enabled = obj["enable"]?.n()?.e() ?: false,
                    usesSdk = obj["sdk"]?.n()?.e() ?: false,
                )
            }
        }.getOrNull()
    }
}
