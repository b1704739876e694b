/*
 * Shows the recommendation hero for a playlist and turns the progress it reports into the shared
 * visible flag.
 */
package app.community.comments

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.comments.PlaylistContent
import androidx.compose.ui.unit.Dp
import app.design.HomeSection

private class PlaylistSliderItem(
    private val playlist: PlaylistContent,
    private val section: HomeSection,
    private val heroStart: Dp,
    private val heroEnd: Dp,
    private val visible: MutableState<Boolean>,
    private val threshold: Float
) {
    @Composable
    fun renderItem(scope: LazyItemScope) {
        // Sets visible to true while progress is at or below threshold; for example, with
        // threshold 0.5, progress 0.4 gives true and 0.6 gives false.
        val onProgress = remember(visible, threshold) {
            { progress: Float -> visible.value = progress <= threshold }
        }
        RecommendationHero(playlist, section, heroStart, heroEnd, onProgress)
    }
}
