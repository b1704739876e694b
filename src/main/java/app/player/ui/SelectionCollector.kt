/*
 * Collects lyrics selections and swaps each one into shared state, crossfading when the old and
 * new lines are both non-blank and differ. During a crossfade, the outgoing presentation is held
 * in previousState while the animatable runs from 0 to 1, and is cleared afterwards. Otherwise the
 * animatable snaps to 1 and the swap is immediate. Because emit suspends through the 400 ms
 * animation, this collector takes no newer selection until the animation ends.
 */
package app.player.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private fun MutableState<RecommendationLyricsPresentation>.readPlaybackLyrics(): RecommendationLyricsPresentation = value

private fun MutableState<RecommendationLyricsPresentation>.setCurrentLyrics(value: RecommendationLyricsPresentation) {
    this.value = value
}

private fun MutableState<RecommendationLyricsPresentation?>.updateLyricsState(value: RecommendationLyricsPresentation?) {
    this.value = value
}

private class SelectionCollector(
    private val animatable: Animatable<Float, AnimationVector1D>,
    private val lyricsState: MutableState<RecommendationLyricsPresentation>,
    private val previousState: MutableState<RecommendationLyricsPresentation?>,
) : FlowCollector<RecommendationLyricsPresentation> {
    override suspend fun emit(value: RecommendationLyricsPresentation) {
        onSelectionChanged(value)
    }

    private suspend fun onSelectionChanged(selection: RecommendationLyricsPresentation) {
        val current = lyricsState.readPlaybackLyrics()
        // An equal selection is ignored, so emitting the same value again starts no animation.
        if (selection == current) return

        val currentLyrics = current.current
        val selectedLyrics = selection.current
        // For example, "la" to "lo" crossfades. "la" to null or blank swaps instantly, and so does
        // a change that leaves current the same.
        val shouldCrossfade =
            !currentLyrics.isNullOrBlank() &&
                !selectedLyrics.isNullOrBlank() &&
                current.current != selection.current
        if (!shouldCrossfade) {
            animatable.snapTo(1f)
            previousState.updateLyricsState(null)
            lyricsState.setCurrentLyrics(selection)
            return
        }

        animatable.snapTo(0f)
        previousState.updateLyricsState(current)
        lyricsState.setCurrentLyrics(selection)
        animatable.animateTo(1f, tween(durationMillis = 400, easing = FastOutSlowInEasing))
        previousState.updateLyricsState(null)
    }
}
