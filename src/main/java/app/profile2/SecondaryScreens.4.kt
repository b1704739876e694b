package app.profile2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.comments.PlaylistType
import app.community.comments.recommendationPlaylistScreen
import app.design.BrandColors
import app.design.computeLayout
import app.list.LoadMore
import app.list.LoadState
import dialog.LocalToastController
import dialog.findItemIndex

private val Palette = BrandColors.Screen

@Composable
internal fun AppPlaylistScreen(
    app: AppShell,
    modifier: Modifier = Modifier,
) {
    val layout = computeLayout(LocalConfiguration.current.screenWidthDp.dp)
    val playlist = app.createBridge.playlist
    val listUiState = app.createBridge.list
    if (playlist?.type == PlaylistType.Recommendation) {
        // Keyed on sourceSlotId, so switching slots drops any open song sheet.
        var selectedSong by remember(playlist.sourceSlotId) { mutableStateOf<SongSelection?>(null) }
        val toastController = LocalToastController.current
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            recommendationPlaylistScreen(
                playlist,
                listUiState,
                app.playbackQueue.visible,
                app.homeFeedState.name,
                app.homeFeedState.flag,
                app.playbackController::close,
                app.feedController::openPlaylistAllDetail,
                app.feedController::openPlaylistSongDetail,
                { song, index -> selectedSong = SongSelection(song, index) },
                app.playbackController::retry,
                app.playbackController::retryLoadMore,
                app.playbackController::preloadCell,
            )
            // Copying the delegated var into a local lets the null check smart-cast it.
            val selection = selectedSong
            if (selection != null) {
                val song = app.feedController.toSong(selection.song, selection.index)
                SongActionSheet(
                    app,
                    song,
                    { selectedSong = null },
                    onAddToPlaylist = {
                        app.addToPlaylist(selection.song, toastController)
                        selectedSong = null
                    },
                    likeCount = maxOf(selection.song.likeCount, 0).toString(),
                )
            }
        }
        // Recommendation playlists stop here, so none of the list state, effects or dialogs below
        // are created for them.
        return
    }

    val listState = rememberLazyListState()
    val fixedHeaderHeightPx = with(LocalDensity.current) { 208.dp.roundToPx() }
    // Becomes true once past the first item, or scrolled more than 208.dp into it. derivedStateOf
    // recomposes only when this boolean flips.
    val scrolled by remember(listState, fixedHeaderHeightPx) {
        derivedStateOf {
            listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > fixedHeaderHeightPx
        }
    }
    val selectedSongId = app.homeFeedState.name.takeIf { app.homeFeedState.hasName }
    // Items without an id are matched by a synthetic key derived from their position.
    val selectedListIndex = listUiState.items.indices.indexOfFirst { index ->
        val item = listUiState.items[index]
        // For example, a blank id at index 3 becomes "app--2003". This cannot collide with the ids
        // of other positions.
        item.songId.ifBlank { "app-${-2_000 - index}" } == selectedSongId
    }
    // This state and the two below reset whenever the cover URL changes.
    val displayedSongAction = remember(playlist?.coverUrl) {
        mutableStateOf<SongSelection?>(null)
    }
    val displayedText = remember(playlist?.coverUrl) { mutableStateOf<String?>(null) }
    val recommendedSelectionPending = app.libraryState.library.isPresent
    val recommendationSelectionInProgress =
        remember(playlist?.coverUrl) { mutableStateOf(recommendedSelectionPending) }
    // Runs only when the pending flag changes. chooseText sees the previous in-progress value,
    // which is then overwritten below, so this order matters.
    LaunchedEffect(recommendedSelectionPending) {
        displayedText.value = chooseText(
            displayedText.value,
            selectedSongId,
            recommendationSelectionInProgress.value,
            recommendedSelectionPending,
        )
        recommendationSelectionInProgress.value = recommendedSelectionPending
    }
    // Jumps back to the top whenever a load starts while more pages remain.
    LaunchedEffect(app.createBridge.loading, playlist?.coverUrl, app.createBridge.hasMore) {
        if (app.createBridge.loading && app.createBridge.hasMore) {
            listState.scrollToItem(0)
        }
    }
    LaunchedEffect(
        app.createBridge.loading,
        playlist?.coverUrl,
        app.createBridge.hasMore,
        selectedSongId,
        selectedListIndex,
        listUiState.items.size,
        listUiState.loadMore,
    ) {
        // Continues only while loading is true, hasMore is false and a song id is selected.
        // Otherwise it returns without scrolling or retrying.
        if (
            !app.createBridge.loading ||
            app.createBridge.hasMore ||
            selectedSongId == null
        ) {
            return@LaunchedEffect
        }
        if (
            shouldUpdate(
                displayedText.value,
                selectedSongId,
                selectedListIndex,
                recommendedSelectionPending || recommendationSelectionInProgress.value,
            )
        ) {
            // If no item matched, selectedListIndex is -1, so the scroll below lands on the header
            // at index 0.
            displayedText.value = selectedSongId
            // The first list item is the playlist header, so songs start at 1.
            listState.scrollToItem(selectedListIndex + 1)
        } else if (
            listUiState.phase is LoadState.Error &&
            listUiState.loadMore == LoadMore.None &&
            listUiState.items.isNotEmpty()
        ) {
            app.playbackController.loadMoreFrom(listUiState.items.lastIndex)
        }
    }

    Box(modifier.fillMaxSize().background(Palette.background), contentAlignment = Alignment.TopStart) {
        if (playlist != null) {
            PlaylistBackground(playlist)
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("playlist_list")
                    .findItemIndex { id -> listUiState.items.indexOfFirst { it.songId == id } },
                state = listState,
                contentPadding = PaddingValues(
                    bottom = if (app.playbackQueue.visible) 92.dp else 0.dp,
                ),
            ) {
                playlistItems(
                    app = app,
                    playlist = playlist,
                    listState = listUiState,
                    layout = layout,
                    highlightedSongId = displayedText.value,
                    onSongMenuClick = { song, index -> displayedSongAction.value = SongSelection(song, index) },
                )
            }
            // Declared after the list so the Box draws it on top.
            PlaylistTopBar(app, playlist.title, scrolled)
        }

        // Every action below clears the selection, which closes the dialog.
        val selectedSongAction = displayedSongAction.value
        if (selectedSongAction != null) {
            SongActionDialog(
                app.getReplayStore().canDownload(selectedSongAction.song),
                onInteraction = { displayedSongAction.value = null },
                onPlayNext = {
                    app.playNext(selectedSongAction.song)
                    displayedSongAction.value = null
                },
                onAddToPlaylist = {
                    app.addToPlaylist(selectedSongAction.song)
                    displayedSongAction.value = null
                },
                onFavoriteToggle = {
                    app.toggleFavorite(selectedSongAction.song)
                    displayedSongAction.value = null
                },
            )
        }
    }
}
