/*
 * Wraps a CollectionStatusDto reply with status fields; every property has a default, so absent
 * keys still decode.
 */
package community

import kotlinx.serialization.Serializable

@Serializable
data class CollectionEnvelope(val success: Boolean = false, val code: String? = null, val message: String? = null, val data: CollectionStatusDto? = null)
