package billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 计费扩展信息：档位与可选的展示字段。 */
@Serializable
@SerialName("com.fenridor.music.billing.data.BillingExtInfo")
internal data class BillingExtInfo(
    val tier: String = "",
    val showFields: BillingShowFields? = null,
)
