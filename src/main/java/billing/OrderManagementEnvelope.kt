/*
 * Generic response wrapper; absent fields decode as unsuccessful with null error and data.
 */
package billing

import kotlinx.serialization.Serializable

@Serializable
internal data class OrderManagementEnvelope<T>(
    val success: Boolean = false,
    val errorCode: String? = null,
    val errorMsg: String? = null,
    val data: T? = null,
)
