/*
 * Shows a song's playlist actions as a bottom sheet and handles what follows a play-next choice.
 * The sheet lays out a row of equal-width action items (like, recreate and an optional reference),
 * each wired straight to a caller-supplied callback, so the caller owns all state changes. The
 * play-next helper first clears the caller's pending action state, then asks the feed controller
 * to play the chosen index and, on success, shows a short toast.
 */
package app.profile2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Sell
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.design.HHBottomSheet
import app.design.HHSheetActionItem as SheetActionItem
import app.resources.ResourceIds
import dialog.ToastController

@Composable
fun PlaylistSongActionSheet(
    liked: Boolean,
    showReference: Boolean = true,
    onDismiss: () -> Unit,
    onLike: () -> Unit,
    onRecreate: () -> Unit,
    onReference: () -> Unit
) {
    // onDismiss is passed positionally as the first argument. The other options are passed by
    // name.
    HHBottomSheet(
        onDismiss,
        skipPartiallyExpanded = true,
        testTag = "playlist_actions_backdrop"
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(top = 12.dp, bottom = 8.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp, bottom = 10.dp)
            ) {
                // Every item gets weight(1f), so the items share the row evenly. There are thirds
                // with the reference item shown, and halves without it.
                SheetActionItem(
                    stringResource(ResourceIds.playlistActionLike),
                    onLike,
                    Modifier.weight(1f).testTag("playlist_action_like"),
                    {
                        // The icon follows liked: the filled heart when true, the outline when
                        // false. No content description is given.
                        SheetActionIcon(
                            if (liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                            null
                        )
                    }
                )
                SheetActionItem(
                    stringResource(ResourceIds.playlistActionRecreate),
                    onRecreate,
                    Modifier.weight(1f).testTag("playlist_action_recreate"),
                    SecondaryScreenComposables.remixIconLambda
                )
                // showReference defaults to true, so callers must opt out to hide this item.
                if (showReference) {
                    SheetActionItem(
                        stringResource(ResourceIds.playlistActionReference),
                        onReference,
                        Modifier.weight(1f).testTag("playlist_action_reference"),
                        {
                            SheetActionIcon(
                                Icons.Rounded.Sell,
                                stringResource(ResourceIds.referenceIconDescription)
                            )
                        }
                    )
                }
            }
        }
    }
}

internal fun AppShell.showPlaylistPlayNextToast(
    action: PlaylistSongAction,
    toastController: ToastController?,
    playlistSongAction: MutableState<PlaylistSongAction?>
) {
    // Clearing the pending action comes first, so the stored action is reset whether or not the
    // play succeeds or a toast appears.
    playlistSongAction.value = null
    // The toast appears only when the song at the action's index was queued to play next and a
    // controller exists; a null controller silently skips it.
    if (feedController.playOnly(action.index) && toastController != null) {
        // The 3_000L duration is in milliseconds, so the toast lasts three seconds.
        toastController.show(
            message = getStringResource(ResourceIds.playlistPlayNextToast),
            durationMs = 3_000L,
            testTag = "playlist_play_next_toast"
        )
    }
}

/**
 * Returns true once any item past index 0 is first visible. On item 0 it returns true only when
 * the offset exceeds threshold. For example, with threshold 8, an offset of 10 gives true and an
 * offset of 8 gives false.
 */
private fun isListScrolled(
    listState: LazyListState,
    threshold: Int
): Boolean {
    return listState.firstVisibleItemIndex > 0 ||
        listState.firstVisibleItemScrollOffset > threshold
}

/** A material icon on a sheet action's white circle, in the sheet icons' fixed dark tint. */
@Composable
private fun SheetActionIcon(imageVector: ImageVector, contentDescription: String?) {
    // The icon is a 25 dp square with a hard-coded ARGB tint rather than a theme colour.
    Icon(imageVector, contentDescription, modifier = Modifier.size(25.dp), tint = Color(0xFF111114))
}
