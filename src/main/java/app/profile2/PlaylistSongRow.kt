/*
 * Draws one playlist song row: a 50dp cover tile, a title and artist column, and a "more" button,
 * with a divider under every row except the last. Whether `song.isUnavailable` is set decides most
 * of the layout. An unavailable row gets no click handler, cover image, artist line or more
 * button, and shows a dimmed label in a tinted tile instead. The same `key` string goes on both
 * the row and the more button.
 */
package app.profile2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.AppIcon
import app.design.BrandColors2
import app.design.HLine
import app.design.IconType
import app.design.noRippleClickable
import app.image.CachedAsyncImage as CachedAsyncImageNamed
import app.resources.ResourceIds
import community.PlaylistSong
import dialog.DeveloperInteractionModifiers

private val palette = BrandColors2.DarkColors

@Composable
internal fun PlaylistSongRow(song: PlaylistSong, key: String, isLast: Boolean, horizontalPadding: Dp, onClick: () -> Unit, onMoreClick: () -> Unit) {
    val unavailableLabel = stringResource(ResourceIds.song_unavailable)
    val songReady = !song.isUnavailable
    Column(Modifier.fillMaxWidth().padding(horizontal = horizontalPadding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The clickable is added only for available songs. Because it comes before the 9dp
        // vertical padding, that padding is part of the tappable area.
        Row(
            modifier = DeveloperInteractionModifiers.interactive(DeveloperInteractionModifiers.key(Modifier.fillMaxWidth().testTag("playlist_song_row"), key)).then(if (songReady) Modifier.noRippleClickable(onClick = onClick) else Modifier).padding(vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The tint is applied after clip, so it follows the 8dp rounded corners.
            Box(Modifier.size(50.dp).clip(RoundedCornerShape(8.dp)).then(if (songReady) Modifier else Modifier.background(Color.White.copy(alpha = .07f))), contentAlignment = Alignment.Center) {
                if (!songReady) Text(unavailableLabel, color = palette.textPrimary.copy(alpha = .6f), fontSize = 9.sp, maxLines = 2)
                else {
                    // This dark fill is drawn first, so it shows whenever `coverUrl` is null or
                    // blank or the image has not loaded yet.
                    Box(Modifier.fillMaxSize().background(Color(0xFF27272A)))
                    song.coverUrl?.takeIf { it.isNotBlank() }?.let { CachedAsyncImageNamed(it, "cover", song.songId, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                }
            }
            // `weight(1f)` gives this column all leftover width, which keeps the more button at
            // the right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                // A blank title falls back to the untitled string, and unavailable songs drop to
                // 60% alpha.
                Text(song.title.ifBlank { stringResource(ResourceIds.untitled_song) }, color = palette.textPrimary.copy(alpha = if (songReady) 1f else .6f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                if (songReady) Text(song.artist, color = palette.textMuted, fontSize = 13.sp)
            }
            if (songReady) {
                // The 44dp box gives an 18dp icon a larger tap target. Taps inside it go to
                // `onMoreClick` rather than the row's `onClick`.
                Box(DeveloperInteractionModifiers.key(Modifier.size(44.dp).testTag("playlist_song_more"), key).noRippleClickable(onClick = onMoreClick), contentAlignment = Alignment.Center) {
                    AppIcon(IconType.More, 18.dp, tint = palette.textFaint)
                }
            }
        }
        // The last row skips the divider, so the list ends without a trailing line.
        if (!isLast) HLine()
    }
}

private fun readBooleanState(state: State<Boolean>): Boolean = state.value

private fun readSongState(state: MutableState<PlaylistSongAction>): PlaylistSongAction = state.value
