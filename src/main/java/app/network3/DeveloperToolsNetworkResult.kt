/*
 * Holds one recorded outcome, whether a real response, a mock response or a failure; unset fields
 * default to zero or to empty values.
 */
package app.network3

import kotlin.collections.emptyList

/**
 * 网络请求记录结果。
 */
data class DeveloperToolsNetworkResult(
    val statusCode: Int = 0,
    val headers: List<Header> = emptyList(),
    val body: String = "",
    val errorMessage: String = "",
    val source: ResultSource,
    val mockRuleId: String = ""
) {
    enum class ResultSource {
        Real,    // 真实网络请求
        Mock,    // Mock 响应
        Failed,  // 请求失败
    }
}
