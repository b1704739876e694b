package app.profile2

import androidx.compose.foundation.ScrollState
import app.lyrics.editor.ScrollConfig
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.scrollResetSuspend(
    scrollConfig: ScrollConfig,
    scrollState: ScrollState,
) {
    // Skips when the text cannot scroll or is already at the top, avoiding a redundant scroll.
    if (scrollConfig.canScroll() && scrollState.value != 0) {
        scrollState.scrollTo(0)
    }
}
