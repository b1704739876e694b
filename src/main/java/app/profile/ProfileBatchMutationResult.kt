/*
 * Compares the requested and acknowledged ids of a batch mutation to find the unacknowledged ones.
 */
package app.profile

data class ProfileBatchMutationResult(
    val published: Boolean,
    val requestedIds: List<String>,
    val acknowledgedIds: List<String>,
) {
    val unacknowledgedIds: List<String>
        get() = requestedIds.filterNot(acknowledgedIds::contains)

    /**
     * False when nothing was requested.
     */
    val isFullyAcknowledged: Boolean
        get() = requestedIds.isNotEmpty() && unacknowledgedIds.isEmpty()
}
