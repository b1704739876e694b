package community

import kotlinx.serialization.Serializable

/**
 * One account's stored blocking state: the blocked owners and the block reports not yet
 * delivered. Both default to empty, so an empty object decodes.
 */
@Serializable
internal data class BlockRecord(
    val userIds: List<String> = emptyList(),
    val reports: List<PendingBlockReport> = emptyList(),
)
