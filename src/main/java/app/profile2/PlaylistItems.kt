package app.profile2

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import app.comments.PlaylistContent
import app.design.AppResponsiveLayout
import app.list.ListUiState
import app.list.LoadState
import community.PlaylistSong

/**
 * The playlist page's list: the hero header first (so songs start at index 1), then by the first
 * page's phase a loading card, the empty note, the retry block, or the songs and the load-more
 * footer. A tapped row becomes [highlightedSongId]; its more button sets [songAction].
 */
internal fun LazyListScope.playlistItems(
    app: AppShell,
    playlist: PlaylistContent,
    listState: ListUiState,
    layout: AppResponsiveLayout,
    highlightedSongId: MutableState<String?>,
    songAction: MutableState<PlaylistSongAction?>,
) {
    val header = PlaylistHeaderItem(app, playlist, layout)
    item(key = "playlist-header") { header.render(this) }
    when (listState.phase) {
        LoadState.Loading -> item(key = "playlist-loading", content = SecondaryScreenComposables.paddedSpacerLambda)
        LoadState.Empty -> item(key = "playlist-empty", content = SecondaryScreenComposables.lazyItemLambda)
        is LoadState.Error, is LoadState.NetworkError -> {
            val retry = PlaylistRetryItem(app)
            item(key = "playlist-retry") { retry.render(this) }
        }
        LoadState.Ready -> {
            val songs = listState.items.filterIsInstance<PlaylistSong>()
            val songItems = PlaylistSongItems(songs, listState, layout, highlightedSongId, app, songAction)
            // Keyed by position, as song ids may repeat or be blank.
            items(songs.size, key = { index -> "playlist-song-slot:$index" }) { index -> songItems(this, index) }
            val footer = PlaylistFooterItem(listState, app)
            item(key = "playlist-footer") { footer.render(this) }
        }
    }
}
