package app.auth.data

import kotlinx.serialization.Serializable

/**
 * DeactivateData —— 注销相关响应的 `data`。
 *
 * 当前仅有一个可空的布尔字段。
 */
@Serializable
data class DeactivateData(
    val deleted: Boolean? = null,
)
