/*
 * Renders a playlist from the app shell's session state in one of two layouts, chosen by the
 * playlist's presentation. Recommendation playlists pass the whole list to
 * RecommendationPlaylistScreen and keep only a local song choice for an action sheet. Other
 * playlists draw a lazy list with a backdrop and top bar. Three effects keep that list in line
 * with the song named by the home feed's label: they track the pending selection flag, jump to the
 * top while a load runs with pages left, and scroll to and highlight the playing song once loading
 * ends. chooseText and shouldUpdate hold those effects' decisions, and the highlight and
 * action-sheet holders are handed down so list items can change them.
 */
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
import app.community.comments.RecommendationPlaylistScreen
import app.design.BrandColors
import app.design.computeLayout
import app.list.PlaylistChoice
import app.list.LoadState
import community.PlaylistSong
import dialog.LocalToastController
import dialog.findItemIndex

/**
 * Colors of the screen theme; only the background is read here.
 */
private val Palette = BrandColors.Screen

@Composable
internal fun AppPlaylistScreen(
    app: AppShell,
    modifier: Modifier = Modifier,
) {
    // The layout is derived from the screen width alone and is only passed on to the list items.
    val layout = computeLayout(LocalConfiguration.current.screenWidthDp.dp)
    val playlist = app.createSession.getState().selectedReply
    val listUiState = app.createSession.getState().sheetState
    // More pages remain while the list has a next cursor.
    val hasMore = listUiState.nextCursor != null
    // Recommendation playlists take a separate path that ends at the return below, so none of the
    // list state, effects or sheets after it apply to them.
    if (playlist?.presentation == PlaylistType.Recommendation) {
        // Keyed by the source slot id, so a choice made for one slot is dropped when another is
        // shown; the holder itself also goes to showPlaylistPlayNextToast.
        val selectedSongState = remember(playlist.sourceSlotId) { mutableStateOf<PlaylistSongAction?>(null) }
        var selectedSong by selectedSongState
        val toastController = LocalToastController.current
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Arguments are positional, so their order must match the parameters of
            // RecommendationPlaylistScreen; the ninth, a lambda, records the tapped song and its
            // index to open the sheet.
            RecommendationPlaylistScreen(
                playlist,
                listUiState,
                app.homeFeedState.isAnimating,
                app.homeFeedState.label,
                app.homeFeedState.isPlaying,
                app.createSession::stopPlayback,
                app.feedController::playAll,
                app.feedController::playAt,
                { song, index -> selectedSong = PlaylistSongAction(song, index) },
                app.createSession::getPlayerSession,
                app.createSession::skipNext,
                app.createSession::skipToIndex,
            )
            // A local val allows the smart cast to non-null and fixes the selection that the
            // sheet's lambdas capture.
            val selection = selectedSong
            if (selection != null) {
                val song = app.feedController.toFeedItem(selection.song, selection.index)
                // Every way of closing the sheet clears the selection, and play-next shows the
                // toast first. A negative like count is shown as 0, e.g. -1 gives "0".
                SongActionSheet(
                    app,
                    song,
                    { selectedSong = null },
                    onPlayNext = {
                        app.showPlaylistPlayNextToast(selection, toastController, selectedSongState)
                        selectedSong = null
                    },
                    likeCount = maxOf(selection.song.likeCount, 0).toString(),
                )
            }
        }
        return
    }

    val listState = rememberLazyListState()
    // 208 dp in pixels at the current density, e.g. 416 at density 2.
    val fixedHeaderHeightPx = with(LocalDensity.current) { 208.dp.roundToPx() }
    // derivedStateOf updates readers only when the boolean flips, not on every scroll pixel. It is
    // true once an item past the first is at the top, or the first item is scrolled more than 208
    // dp.
    val scrolled by remember(listState, fixedHeaderHeightPx) {
        derivedStateOf {
            listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > fixedHeaderHeightPx
        }
    }
    // The home feed label is used as the id of the selected song and is compared with song ids
    // below.
    val selectedSongId = app.homeFeedState.label
    // Items without an id are matched by a synthetic key derived from their position.
    val selectedListIndex = listUiState.items.indices.indexOfFirst { index ->
        val item = listUiState.items[index] as? PlaylistSong ?: return@indexOfFirst false
        // A blank id at index 3 becomes "app--2003". Non-song items never match, and no match
        // gives -1.
        item.songId.ifBlank { "app-${-2_000 - index}" } == selectedSongId
    }
    // Both holders are keyed by the cover URL, so the highlight and an open action sheet reset
    // when a playlist with another cover is shown.
    val displayedSongAction = remember(playlist?.coverUrl) {
        mutableStateOf<PlaylistSongAction?>(null)
    }
    val displayedText = remember(playlist?.coverUrl) { mutableStateOf<String?>(null) }
    val recommendedSelectionPending = app.createSession.getState().playlistPending
    // Holds the pending flag seen at the previous run of the effect below, starting with its first
    // value, so a change from false to true can be told apart.
    val recommendationSelectionInProgress =
        remember(playlist?.coverUrl) { mutableStateOf(recommendedSelectionPending) }
    // The new value is saved only after chooseText runs, so it compares old and new. With
    // highlight "a", playing "b" and pending going from false to true, the highlight becomes null,
    // which lets the scroll effect highlight "b" again.
    LaunchedEffect(recommendedSelectionPending) {
        displayedText.value = chooseText(
            displayedText.value,
            selectedSongId,
            recommendationSelectionInProgress.value,
            recommendedSelectionPending,
        )
        recommendationSelectionInProgress.value = recommendedSelectionPending
    }
    // While a load runs and a next cursor still exists, the list jumps back to its first item.
    // This is checked again when the cover changes.
    LaunchedEffect(app.createSession.getState().loading, playlist?.coverUrl, hasMore) {
        if (app.createSession.getState().loading && hasMore) {
            listState.scrollToItem(0)
        }
    }
    // The keys cover every plain value the body reads, so it runs again when the playing song or
    // its index changes, or when more items arrive.
    LaunchedEffect(
        app.createSession.getState().loading,
        playlist?.coverUrl,
        hasMore,
        selectedSongId,
        selectedListIndex,
        listUiState.items.size,
        listUiState.loadMore,
    ) {
        // Acts only when loading is set, no next cursor remains and a song is selected; the null
        // check also smart-casts selectedSongId for shouldUpdate.
        if (
            !app.createSession.getState().loading ||
            hasMore ||
            selectedSongId == null
        ) {
            return@LaunchedEffect
        }
        // With "b" at index 4 and no highlight, this sets "b" and scrolls to item 5. If "b" is not
        // in the list and no selection is busy, index -1 scrolls to item 0, the header.
        if (
            shouldUpdate(
                displayedText.value,
                selectedSongId,
                selectedListIndex,
                recommendedSelectionPending || recommendationSelectionInProgress.value,
            )
        ) {
            displayedText.value = selectedSongId
            // The first list item is the playlist header, so songs start at 1.
            listState.scrollToItem(selectedListIndex + 1)
        } else if (
            listUiState.phase is LoadState.Error &&
            listUiState.loadMore == PlaylistChoice.Idle &&
            listUiState.items.isNotEmpty()
        ) {
            // Reached when the highlight is already right or still waiting, the last load failed,
            // load-more is Idle and items exist; the session then selects the last loaded item.
            app.createSession.selectIndex(listUiState.items.lastIndex)
        }
    }

    // The background and action sheet are drawn even without a playlist; the backdrop, list and
    // top bar need one.
    Box(modifier.fillMaxSize().background(Palette.background), contentAlignment = Alignment.TopStart) {
        if (playlist != null) {
            PlaylistBackdrop(playlist)
            // findItemIndex maps an id to the first item whose songId equals it. The bottom
            // padding is 92 dp while the home feed reports isAnimating, else 0.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("playlist_list")
                    .findItemIndex { id -> listUiState.items.indexOfFirst { (it as? PlaylistSong)?.songId == id } },
                state = listState,
                contentPadding = PaddingValues(
                    bottom = if (app.homeFeedState.isAnimating) 92.dp else 0.dp,
                ),
            ) {
                // The holders are passed themselves so items can read and set them; a song set in
                // songAction opens the sheet below.
                playlistItems(
                    app = app,
                    playlist = playlist,
                    listState = listUiState,
                    layout = layout,
                    highlightedSongId = displayedText,
                    songAction = displayedSongAction,
                )
            }
            // Drawn after the list, so it sits above it in the Box.
            PlaylistTopBar(app, playlist.title, scrolled)
        }

        val selectedSongAction = displayedSongAction.value
        if (selectedSongAction != null) {
            val actionSong = app.feedController.toFeedItem(selectedSongAction.song, selectedSongAction.index)
            // Each action clears the holder after its call, which closes the sheet; recreate
            // passes false as its second argument.
            PlaylistSongActionSheet(
                app.songActionController.isReplyLiked(selectedSongAction.song),
                onDismiss = { displayedSongAction.value = null },
                onLike = {
                    app.songActionController.saveReplyAsSong(selectedSongAction.song, selectedSongAction.index)
                    displayedSongAction.value = null
                },
                onRecreate = {
                    app.songCreation.recreateSong(actionSong, false)
                    displayedSongAction.value = null
                },
                onReference = {
                    app.songCreation.referenceSong(actionSong)
                    displayedSongAction.value = null
                },
            )
        }
    }
}

/**
 * The highlight once the pending flag has changed: a selection that has just started drops a
 * highlight that is not the playing song, so the list scrolls to that song again; otherwise it
 * stays.
 */
private fun chooseText(
    displayed: String?,
    selectedSongId: String?,
    wasPending: Boolean,
    isPending: Boolean,
): String? = if (isPending && !wasPending && displayed != selectedSongId) null else displayed

/**
 * True when the highlight is not yet on the playing song. While a selection is in progress it
 * waits until the song is in the list; otherwise a song not in the list still scrolls to the top.
 */
private fun shouldUpdate(
    displayed: String?,
    selectedSongId: String,
    selectedListIndex: Int,
    selectionBusy: Boolean,
): Boolean = displayed != selectedSongId && (selectedListIndex >= 0 || !selectionBusy)
