/*
 * Collects loaded-page, target-page and loading triples, and loads more of the current non-Works
 * tab when loading is false.
 */
package app.profile2

import app.download.ProfileTab
import kotlinx.coroutines.flow.FlowCollector

internal class TabStateCollector(
    private val appShell: AppShell,
) : FlowCollector<Triple<Int?, Int, Boolean>> {
    override suspend fun emit(value: Triple<Int?, Int, Boolean>) {
        onTabStateChanged(value)
    }

    private suspend fun onTabStateChanged(state: Triple<Int?, Int, Boolean>) {
        val (loadedMax, targetPage, loading) = state
        if (appShell.userStore.tab == ProfileTab.Works || loading) {
            return
        }
        // With targetPage 5, loadedMax 3 triggers a load (3 >= 3) but loadedMax 2 does not.
        if (loadedMax != null && targetPage > 0 && loadedMax >= targetPage - 2) {
            appShell.profileEditor.loadCurrentTab()
        }
    }
}
