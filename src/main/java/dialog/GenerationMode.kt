/*
 * Composable pieces for a profile photo dialog: a square grid cell that reports the tapped photo's
 * Uri, and an album row that reports the tapped album option, plus two DisposableEffect helpers
 * that clean up when an effect leaves composition. The grid cell only reads the shared
 * albumSelectorOpen state and the busy flag to decide whether taps count; it never writes them.
 * Both cells add a test tag, then a keyed interaction built from their index, then
 * markInteractive. Each helper returns the onDispose result, so it must be the last expression of
 * a DisposableEffect block.
 */
package dialog

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.design.noRippleClickable
import coil3.compose.AsyncImage
import kotlinx.coroutines.Job

/** One square photo cell of the profile photo grid; clicks are ignored while the album selector is open or busy. */
@Composable
internal fun PhotoGridItem(
    uris: List<Uri>,
    index: Int,
    isBusy: Boolean,
    onPhotoClick: (Uri) -> Unit,
    albumSelectorOpen: MutableState<Boolean>,
) {
    // The caller must keep index within 0 until uris.size; with three uris, index 3 throws
    // IndexOutOfBoundsException.
    val uri = uris[index]
    // Crop plus aspectRatio(1f) makes the cell as tall as it is wide, so a 4:3 photo loses its
    // sides to fit the square; the index-based key gives, for index 2, "photo-slot:2".
    AsyncImage(
        model = uri,
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .noRippleClickable(
                enabled = !albumSelectorOpen.value && !isBusy,
                onClick = { onPhotoClick(uri) },
            )
            .testTag("edit_profile_photo_item")
            .keyedInteraction("photo-slot:$index")
            .markInteractive()
    )
}

/** One row of the album list: cover (or a placeholder), title and photo count, with a divider below. */
@Composable
internal fun appendFilterSheetItem(
    item: LocalPhotoAlbumOption,
    index: Int,
    onAlbumClick: (LocalPhotoAlbumOption) -> Unit
) {
    // The row is a fixed 80dp tall, and its click has no enabled condition, so it fires on every
    // tap regardless of busy or selector state.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(80.dp)
            .noRippleClickable {
                // The whole option is passed back, so the caller sees its title, cover and count,
                // not just an id.
                onAlbumClick(item)
            }
            .testTag("edit_profile_album_option")
            .keyedInteraction(key = "album-slot:$index")
            .markInteractive()
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 24.dp, end = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null cover draws a plain 48dp rounded box of the same size and shape as the image,
            // so titles line up across rows either way.
            if (item.coverUri == null) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(surfaceColor)
                )
            } else {
                AsyncImage(
                    model = item.coverUri,
                    contentDescription = null,
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(6.dp)),
                    contentScale = ContentScale.Crop
                )
            }
            // weight(1f) gives this inner row the width left after 24dp padding each side, the
            // 48dp cover and 16dp spacing; a long title is cut to one ellipsized line.
            Row(
                modifier = Modifier.Companion.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = item.title,
                    color = primaryColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 18.sp,
                    letterSpacing = 0.28.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The count is shown as a plain decimal string, so 1200 appears as "1200" without
                // grouping.
                Text(
                    text = item.photoCount.toString(),
                    color = mutedColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 16.sp,
                    letterSpacing = 0.24.sp,
                    maxLines = 1
                )
            }
        }
        // The 88dp start inset equals 24dp padding plus 48dp cover plus 16dp spacing, so the 0.5dp
        // divider starts under the text column.
        Spacer(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 88.dp)
                .fillMaxWidth()
                .height(0.5.dp)
                .background(dividerColor)
        )
    }
}

/** Detaches the lifecycle observer when the effect leaves the composition. */
internal fun DisposableEffectScope.removeObserverOnDispose(
    lifecycleOwner: LifecycleOwner,
    observer: LifecycleObserver,
): DisposableEffectResult = onDispose {
    // Without this removal the observer would stay registered on the lifecycle after the
    // composable leaves.
    lifecycleOwner.lifecycle.removeObserver(observer)
}

/** Cancels the job currently held in the state, if any, when the effect leaves the composition. */
internal fun DisposableEffectScope.cancelJobOnDispose(
    job: MutableState<Job?>,
): DisposableEffectResult = onDispose {
    // The job is read at dispose time, so whichever job was stored last is cancelled; null means
    // nothing to cancel.
    job.value?.cancel()
}
