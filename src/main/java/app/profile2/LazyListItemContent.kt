/*
 * Composable lazy-list item content that renders one full-width mineRow for the task at the given
 * index.
 */
package app.profile2

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class LazyListItemContent(
    private val list: List<GenerationTaskUi>,
    private val appShell: AppShell,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        mineRow(
            appShell = appShell,
            task = list.get(index),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
