/*
 * Builds the values for two registration numbers and their two URLs from remote config in a given
 * namespace. Each field is read on its own and falls back to its constructor default. Text fields
 * fall back when the read value is blank after trimming. URL fields must also parse with an http
 * or https scheme and a non-blank host.
 */
package app.profile.ui

import android.net.Uri
import app.orange.RemoteConfig

internal data class AboutRegistrationValues(
    val icpNumber: String = "沪ICP备2026005747号-5A",
    val modelNumber: String = "Shanghai-Example-202606040156",
    val icpUrl: String = "https://beian.miit.gov.cn/?spm=439f37f7.2ef5001f.0.0.50ed688fPUx1Lf#/Integrated/index",
    val modelUrl: String = "https://www.cac.gov.cn/2024-04/02/c_1713729983803145.htm?spm=439f37f7.2ef5001f.0.0.50ed688fPUx1Lf",
) {
    companion object {
        /**
         * One bad key does not affect the others; for example, an empty number with a valid URL
         * keeps the remote URL and the default number.
         */
        fun fromNamespace(namespace: String): AboutRegistrationValues {
            val defaults = AboutRegistrationValues()
            return AboutRegistrationValues(
                icpNumber =
                    textOrDefault(
                        namespace = namespace,
                        key = "settings_icp_filing_number",
                        default = defaults.icpNumber,
                    ),
                modelNumber =
                    textOrDefault(
                        namespace = namespace,
                        key = "settings_model_filing_number",
                        default = defaults.modelNumber,
                    ),
                icpUrl =
                    validUrlOrDefault(
                        namespace = namespace,
                        key = "settings_icp_filing_url",
                        default = defaults.icpUrl,
                    ),
                modelUrl =
                    validUrlOrDefault(
                        namespace = namespace,
                        key = "settings_model_filing_url",
                        default = defaults.modelUrl,
                    ),
            )
        }

        private fun validUrlOrDefault(namespace: String, key: String, default: String): String {
            val url = textOrDefault(namespace = namespace, key = key, default = default)
            val parsed = Uri.parse(url)
            return url.takeIf {
                parsed.scheme in listOf("http", "https") && !parsed.host.isNullOrBlank()
            } ?: default
        }

        private fun textOrDefault(namespace: String, key: String, default: String): String {
            // Trimming makes a whitespace-only value count as empty, so it is replaced by the
            // default.
            val value = RemoteConfig.getString(namespace, key, default).trim()
            return value.ifEmpty { default }
        }
    }
}
