/*
 * Resolves the backend base URL, deployment environment and extra request headers, loading the
 * persisted debug choices from Settings into state flows when the object is built. In non-debug
 * builds every path returns early: the production base URL, the production environment and no
 * headers. In debug builds the stored selection is either a preset enum name or "CUSTOM", and a
 * custom URL is normalized each time it is read. Headers are stored as a JSON object string and
 * handed out through headers() as a HeaderProvider.
 */
package app.auth.data

import app.network3.Environment
import app.network3.HeaderProvider
import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * 调试构建的后端端点配置。
 *
 * 作为 [HeaderProvider]，在调试构建中提供持久化的自定义请求头。
 *
 * 持久化 key：
 *   - `debug.endpoint.selected`  枚举名字符串，或自定义 URL 时为 `"CUSTOM"`。
 *   - `debug.endpoint.customUrl`   自定义 URL。
 *   - `debug.endpoint.customHeaders` 调试请求头的 JSON 对象。
 */
class EndpointConfig(
    private val settings: Settings,
    private val debug: Boolean,
    private val productionBaseUrl: String,
) : HeaderProvider {
    /**
     * Built once from settings at construction; currentUrl and currentEnvironment read its current
     * value.
     */
    private val endpointState = MutableStateFlow(resolveEndpoint())
    private val endpointFlow = endpointState.asStateFlow()
    /**
     * A missing stored URL becomes an empty string here rather than null.
     */
    private val customUrlState = MutableStateFlow(settings.getStringOrNull(KEY_URL) ?: "")
    private val customUrlFlow = customUrlState.asStateFlow()
    private val customHeadersState = MutableStateFlow(readCustomHeaders())
    private val customHeadersFlow = customHeadersState.asStateFlow()

    /** 可用的预设环境。 */
    val presets: List<Environment> = Environment.entries

    /** 获取指定环境解析后的基础 URL。 */
    fun resolveBaseUrl(environment: Environment): String =
        if (environment == Environment.PRODUCTION) {
            // Production takes its URL from the constructor, not the enum entry; every other
            // preset uses its own baseUrl.
            productionBaseUrl
        } else {
            environment.baseUrl
        }

    /** 当前选中的基础 URL。 */
    fun currentUrl(): String =
        if (!debug) {
            productionBaseUrl
        } else {
            when (val selection = endpointState.value) {
                is EndpointSelection.Preset -> resolveBaseUrl(selection.environment)
                is EndpointSelection.Custom -> normalizeUrl(selection.url)
            }
        }

    /** 当前选中端点对应的部署环境（自定义 URL 时为 PRE）。 */
    fun currentEnvironment(): app.deeplink.Environment? =
        if (!debug) {
            app.deeplink.Environment.PRODUCTION
        } else {
            // This converts the network Environment into the separate deeplink Environment: only
            // the production preset maps to PRODUCTION, and every other choice maps to PRE.
            when (val s = endpointState.value) {
                is EndpointSelection.Preset ->
                    if (s.environment == Environment.PRODUCTION) {
                        app.deeplink.Environment.PRODUCTION
                    } else {
                        app.deeplink.Environment.PRE
                    }

                is EndpointSelection.Custom -> app.deeplink.Environment.PRE
            }
        }

    private fun readCustomHeaders(): Map<String, String> {
        if (!debug) return emptyMap()
        val raw = settings.getStringOrNull(KEY_HEADERS) ?: return emptyMap()
        // Any decode failure, such as malformed JSON or non-string values, falls back to no
        // headers instead of failing construction.
        return try {
            json.decodeFromString(mapSerializer, raw)
        } catch (_: Throwable) {
            emptyMap()
        }
    }

    private fun resolveEndpoint(): EndpointSelection {
        if (!debug) {
            return EndpointSelection.Preset(Environment.PRODUCTION)
        }
        // If nothing is stored yet, the debug default environment is used.
        val selected = settings.getStringOrNull(KEY_SELECTED)
            ?: return EndpointSelection.Preset(Environment.defaultFor(true))
        if (selected == "CUSTOM") {
            // A CUSTOM selection with no stored URL keeps an empty URL, which normalizeUrl later
            // turns into the default base URL.
            val url = settings.getStringOrNull(KEY_URL) ?: ""
            return EndpointSelection.Custom(url)
        }
        // A stored name that matches no enum entry falls back to the debug default instead of
        // throwing.
        val env = runCatching { Environment.valueOf(selected) }.getOrNull()
        return if (env != null) EndpointSelection.Preset(env)
        else EndpointSelection.Preset(Environment.defaultFor(true))
    }

    private fun normalizeUrl(url: String): String {
        var result = url.trim()
        // 空输入回落到默认环境的基础 URL
        if (result.isEmpty()) {
            return Environment.defaultFor(true).baseUrl
        }
        if (!result.startsWith("http://") && !result.startsWith("https://")) {
            result = "https://$result"
        }
        // The trailing slash is guaranteed, so relative paths can be appended directly.
        return if (result.endsWith("/")) result else "$result/"
    }

    override fun headers(): Map<String, String> =
        if (!debug) emptyMap() else customHeadersState.value

    private companion object {
        private const val KEY_SELECTED = "debug.endpoint.selected"
        private const val KEY_URL = "debug.endpoint.customUrl"
        private const val KEY_HEADERS = "debug.endpoint.customHeaders"
        private val json = Json { ignoreUnknownKeys = true }
        /**
         * Headers are persisted as a flat string-to-string JSON object.
         */
        private val mapSerializer: KSerializer<Map<String, String>> =
            MapSerializer(String.serializer(), String.serializer())
    }
}
