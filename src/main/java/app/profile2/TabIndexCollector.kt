/*
 * Collects tab indices and, unless the user store is loading, has the profile editor scroll to
 * that tab when it differs from the current one.
 */
package app.profile2

import kotlinx.coroutines.flow.FlowCollector

internal class TabIndexCollector(
    private val appShell: AppShell,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        onTabIndexChanged(value)
    }

    private suspend fun onTabIndexChanged(index: Int) {
        if (appShell.userStore.loading) return
        // Indices outside ProfileTabs are ignored.
        val tab = ProfileTabs.getOrNull(index) ?: return
        if (appShell.userStore.tab != tab) {
            appShell.profileEditor.scrollToTab(tab)
        }
    }
}
