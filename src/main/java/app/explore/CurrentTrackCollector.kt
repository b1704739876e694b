/*
 * Collects page indices, maps each to a category and selects it in the view model when it differs
 * from the state's current one.
 */
package app.explore

import androidx.compose.runtime.State

import app.analytics2.AnalyticsEvents
import app.analytics2.TelemetryHub

import feed.HitMusicState
import feed.MusicFeedViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class CurrentTrackCollector(
    private val categories: List<String>,
    private val viewModel: MusicFeedViewModel,
    private val state: State<HitMusicState>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val category = categories.getOrNull(value) ?: return
        val currentCategory = state.value.selectedCategory
        if (category != currentCategory) {
            // A null current category means nothing was chosen yet, so the first selection logs no
            // switch event.
            if (currentCategory != null) {
                TelemetryHub.track(AnalyticsEvents.hitMusicCategorySwitch(currentCategory, category))
            }
            viewModel.selectTemplate(category)
        }
    }
}
