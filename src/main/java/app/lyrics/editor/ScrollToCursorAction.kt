package app.lyrics.editor

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope

/**
 * Scrolls the editor to [target] when [shouldScroll] is set; [Int.MAX_VALUE] means there is no target.
 */
class ScrollToCursorAction(
    private val shouldScroll: Boolean,
    private val target: Int,
    private val scrollState: ScrollState,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Int.MAX_VALUE is the no-target sentinel, so it never reaches scrollTo; any other target
        // is passed on unchanged.
        if (!shouldScroll || target == Int.MAX_VALUE) return
        scrollState.scrollTo(target)
    }
}
