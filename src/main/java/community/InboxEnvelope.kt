/*
 * Internal wrapper around an InboxPageResult with status fields; absent keys fall back to their
 * defaults.
 */
package community

import kotlinx.serialization.Serializable

@Serializable
internal data class InboxEnvelope(val success: Boolean = false, val code: String? = null, val message: String? = null, val data: InboxPageResult? = null)
