/*
 * Closed set of sync states: empty, restored with a subscription count, or syncing with two counts
 * and a refresh flag; each overrides toString with a shorter label.
 */
package billing

sealed interface SyncState {
    data object EmptyState : SyncState {
        override fun toString(): String = "Empty"
    }
    data class RestoredState(val subscriptionCount: Int) : SyncState {
        override fun toString(): String = "Restored(subscriptionCount=$subscriptionCount)"
    }
    data class SyncingState(
        val subscriptionCount: Int,
        val retainedTransactionCount: Int,
        val requiresAccountRefresh: Boolean = false,
    ) : SyncState {
        /**
         * Drops the State suffix, e.g. Syncing(subscriptionCount=2, retainedTransactionCount=1,
         * requiresAccountRefresh=false).
         */
        override fun toString(): String =
            "Syncing(subscriptionCount=$subscriptionCount, retainedTransactionCount=$retainedTransactionCount, " +
                "requiresAccountRefresh=$requiresAccountRefresh)"
    }
}
