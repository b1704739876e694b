/*
 * Draws one lazy-list item of the explore feed as a fixed-width column of songs from
 * columns[index], spaced 12 dp apart, each passed to showHomeSection with the enabled flag.
 */
package app.profile2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.home2.Song

internal class ExploreFeedColumnItems(
    private val width: Dp,
    private val columns: List<List<Song>>,
    private val app: AppShell,
    private val enabled: Boolean
) {
    @Composable
    fun itemContent(scope: LazyItemScope, index: Int) {
        Column(
            modifier = Modifier.width(width),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // A song's position is index * 4 + offset; e.g. the third song (offset 2) of column 2
            // gets 10.
            columns[index].forEachIndexed { offset, song ->
                showHomeSection(app, song, index * 4 + offset, enabled)
            }
        }
    }
}
