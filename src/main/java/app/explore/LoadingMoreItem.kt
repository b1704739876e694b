/*
 * Exposes the loading-more footer as a ready-made `LazyItemScope` lambda, the shape that a lazy
 * list's `item` content parameter expects.
 */
package app.explore

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.design.AppLoadMoreIndicator

/**
 * The LazyColumn item that signals pagination progress:
 * [AppLoadMoreIndicator] under the `hit_music_loading_more` test tag.
 */
internal object LoadingMoreItem {
    /**
     * Full width and a fixed 48dp height give the footer a set size, whatever size the indicator
     * measures to.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        AppLoadMoreIndicator(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .testTag("hit_music_loading_more"),
        )
    }
}
