/*
 * Renders one category tab of a lazy row. It picks the category id at the given index from the
 * playlist store and marks the tab selected when that id equals currentId. Tapping a tab selects
 * its category in the store.
 */
package app.profile2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.analytics2.AnalyticsEvents
import app.analytics2.TelemetryHub
import app.explore.ExploreSongComponents

internal class ExploreTagItem(private val appShell: AppShell) {
    private fun selectTag(appShell: AppShell, value: String) {
        val itemValue: String? = appShell.playlistStore.currentId
        // A module-swipe event with the old and new ids is logged only when a non-blank id was
        // current and differs from the tapped one. Re-tapping the selected tab, or tapping with no
        // current id, logs nothing but still calls selectCategory.
        if (!itemValue.isNullOrBlank() && itemValue != value) {
            TelemetryHub.instance.track(
                AnalyticsEvents.hitMusicModuleSwipe(
                    itemValue,
                    value
                )
            )
        }
        appShell.playlistStore.selectCategory(value)
    }

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        drawItem(itemScope, index)
    }

    @Composable
    fun drawItem(itemScope: LazyItemScope, index: Int) {
        // Throws if index is outside categoryIds.
        val category: String = appShell.playlistStore.categoryIds[index]
        ExploreSongComponents.ExploreCategoryTab(
            category,
            appShell.playlistStore.currentId.equals(category),
            { selectTag(appShell, category) }
        )
    }
}
