/*
 * Serializable payload of an optional msgBizIds list and messageType, both defaulting to null.
 */
package community

import kotlinx.serialization.Serializable

@Serializable
data class MarkReadBody(val msgBizIds: List<String>? = null, val messageType: String? = null)
