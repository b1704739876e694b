package billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Google Pay 接口响应信封（success / errorCode / errorMsg / data）。 */
@Serializable
@SerialName("com.fenridor.music.billing.data.GooglePayEnvelope")
internal data class GooglePayEnvelope<T>(
    val success: Boolean = false,
    val errorCode: String? = null,
    val errorMsg: String? = null,
    val data: T? = null,
)
