/*
 * Keeps the current tabs only when an unforced update brings an empty list.
 */
package app.home2

internal object TabMerger {
    fun <T> mergeTabs(currentTabs: List<T>, incomingTabs: List<T>, force: Boolean): List<T> {
        if (force || incomingTabs.isNotEmpty()) return incomingTabs
        return currentTabs
    }
}
