/*
 * Serializable record pairing a report kind with target and owner ids.
 */
package community

import kotlinx.serialization.Serializable

@Serializable
internal data class PendingBlockReport(
  val kind: String,
  val targetId: String,
  val ownerId: String,
)
