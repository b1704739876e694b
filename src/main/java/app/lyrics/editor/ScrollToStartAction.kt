package app.lyrics.editor

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope

/**
 * Scrolls the editor back to the top while [ScrollConfig.canScroll] is false and it is not already there.
 */
class ScrollToStartAction(
    private val config: ScrollConfig,
    private val scrollState: ScrollState,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Checking the offset first skips a suspending scroll when the editor already sits at the
        // top.
        if (!config.canScroll() && scrollState.value != 0) scrollState.scrollTo(0)
    }
}
