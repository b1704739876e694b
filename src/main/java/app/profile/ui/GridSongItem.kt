/*
 * Draws one cell of a lazy song grid: a square cover with status overlays and a one-line title.
 * The cell reads the song list by index and reads the shared batch state while composing, so the
 * selection marks, the busy lock and selecting mode follow state changes. While selecting, a tap
 * toggles the song through the batch model. Accessibility announces the whole cell by the song
 * title alone.
 */
package app.profile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.AppIcon
import app.design.BrandColors2
import app.design.IconType
import app.image.CachedAsyncImage as CachedAsyncImageNamed
import app.lyrics.editor.GeneratingCover
import app.profile.MySong
import app.profile.ProfileBatch
import app.profile.ProfileBatchManagementState
import app.resources.ResourceIds
import java.util.Locale

/**
 * Indexes passed in are resolved against songs and must be within its bounds, so the grid's item
 * count has to match songs.size.
 */
class GridSongItem(
    private val songs: List<MySong>,
    private val model: ProfileBatch,
    private val uiState: State<ProfileBatchManagementState>,
) {

    @Composable
    operator fun LazyGridItemScope.invoke(
        index: Int,
    ) {
        val song = songs[index]
        // Selection is matched by songId, so two entries with the same songId always show the same
        // selection state.
        val selected = uiState.value.selectedSongIds.contains(song.songId)
        val interactionSource = remember { MutableInteractionSource() }
        // Songs that are still being generated show a placeholder instead of their cover.
        val isGenerating = !song.isFailed &&
            song.status?.trim()?.uppercase(Locale.ROOT) in setOf("PENDING", "SUBMITTED", "RUNNING", "STREAMING")
        // The description block is remembered per song object. Because the title text below clears
        // its own semantics, this cell-level description is the only place the title is read.
        val songModifier = Modifier
            .fillMaxWidth()
            .testTag("profile_batch_song")
            .semantics(properties = remember(song) { SongDescriptionSemantics(song) })
        // Outside selecting mode the cell has no click handling. In selecting mode it acts as a
        // checkbox that is disabled while the state reports busy, and it shows no ripple because
        // indication is null.
        val selectionModifier = if (uiState.value.isSelecting) {
            // The new checked value is not passed on. The model flips the song by id, so what is
            // displayed comes only from selectedSongIds.
            Modifier.toggleable(
                value = selected,
                interactionSource = interactionSource,
                indication = null,
                enabled = !uiState.value.isBusy,
                role = Role.Checkbox,
                onValueChange = remember(model, song) { SelectionToggle(model, song) },
            )
        } else {
            Modifier
        }
        Column(
            modifier = songModifier.then(selectionModifier),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Square box clipped to rounded corners, with a dark background behind the cover or
            // the generating placeholder.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFF222222)),
            ) {
                if (isGenerating) {
                    GeneratingCover(Modifier.fillMaxSize())
                } else {
                    CachedAsyncImageNamed(
                        song.coverUrl,
                        "song-cover",
                        song.songId,
                        null,
                        Modifier.fillMaxSize(),
                        ContentScale.Crop,
                    )
                }
                // A song that is neither generating nor completed gets the not-ready banner.
                // Examples are a null status or "FAILED", or isFailed true with status "RUNNING".
                // Status is trimmed and upper-cased, so " completed" counts as COMPLETED.
                if (!isGenerating && (song.isFailed || song.status?.trim()?.uppercase(Locale.ROOT) != "COMPLETED")) {
                    Text(
                        text = stringResource(ResourceIds.song_not_ready),
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .background(Color.Black.copy(alpha = 0.6f))
                            .padding(6.dp),
                        color = Color.White,
                        fontSize = 11.sp,
                    )
                }
                // Selection badge in the top corner: an accent fill with a check when selected,
                // otherwise a translucent circle with a 1 dp white ring.
                if (uiState.value.isSelecting) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(5.dp)
                            .size(22.dp)
                            .clip(CircleShape)
                            .background(if (selected) BrandColors2.accent else Color.Black.copy(alpha = 0.3f))
                            .border(if (selected) 0.dp else 1.dp, Color.White, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (selected) {
                            AppIcon(IconType.Check, 16.dp, tint = Color.White)
                        }
                    }
                }
            }
            // Its semantics are cleared so screen readers do not read the title a second time
            // after the cell description.
            Text(
                text = song.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .clearAndSetSemantics(EmptySemantics),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = TextStyle(
                    color = BrandColors2.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.28.sp,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
            )
        }
    }
}
