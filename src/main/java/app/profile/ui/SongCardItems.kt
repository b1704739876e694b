/*
 * Renders one song card by list index, marking it selected when its songId equals selectedId and
 * reporting taps with that songId.
 */
package app.profile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.profile.CreationResultSongItem

class SongCardItems(
    private val songs: List<CreationResultSongItem>,
    private val selectedId: String,
    private val onSongClick: (String) -> Unit
) {
    @Composable
    fun renderSongCardItem(scope: LazyItemScope, index: Int) {
        // The index must be within the bounds of songs, or this lookup throws.
        val item = songs[index]
        val selected = item.song.songId == selectedId
        MusicCardItems.renderSongCard(
            item = item,
            index = index,
            isSelected = selected,
            onClick = { onSongClick(item.song.songId) }
        )
    }
}
