/*
 * Composable lazy-list spacer that leaves room at the list's end for the now-playing bar.
 */
package app.profile2

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class SpacerItemContent(
    private val appShell: AppShell,
    private val expanded: Boolean,
) {
    @Composable
    fun emitSpacer(scope: LazyItemScope) {
        Spacer(
            modifier =
                Modifier.height(
                    if (appShell.nowPlaying.isVisible() && expanded) {
                        expandedBarHeight
                    } else {
                        collapsedBarHeight
                    },
                ),
        )
    }
}
