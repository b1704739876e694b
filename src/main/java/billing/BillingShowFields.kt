/*
 * Groups feature lists, an optional original amount and a tier code as serializable data.
 */
package billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so any key may be absent when decoding.
 */
@Serializable
@SerialName("com.fenridor.music.billing.data.BillingShowFields")
internal data class BillingShowFields(
    val features: List<String> = emptyList(),
    val disableFeatures: List<String> = emptyList(),
    val originalAmount: Long? = null,
    val tierCode: String = ""
)
