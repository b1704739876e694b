/*
 * Draws one song card of a creation result: a 132dp-wide column with a square cover area above a
 * one-line title. The caller passes in the card's index, whether it is selected, and its click
 * action; the index only goes into the test tag. The cover area shows a generating placeholder
 * until the song is finished, and the cached cover image after that. Selection changes the cover
 * border and the title's color and weight.
 */
package app.profile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.BrandColors2
import app.design.noRippleClickable
import app.image.CachedAsyncImage as CachedAsyncImageNamed
import app.lyrics.editor.GeneratingCover
import app.profile.CreationResultSongItem

/** The song cards of a creation result: one card per output song, the selected one outlined. */
internal object MusicCardItems {
    @Composable
    fun renderSongCard(
        item: CreationResultSongItem,
        index: Int,
        isSelected: Boolean,
        onClick: () -> Unit,
    ) {
        val song = item.song
        // The clip and the border share one shape, so the outline follows the 10dp rounded
        // corners.
        val shape = RoundedCornerShape(10.dp)
        Column(
            modifier = Modifier
                .width(132.dp)
                .testTag("creation_result_song_card_$index")
                .noRippleClickable(onClick = onClick),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // aspectRatio(1f) makes the cover area as tall as the card is wide, 132dp. A selected
            // card gets a 2dp accent border; an unselected one gets a 0dp transparent border, so
            // no outline is drawn.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(shape)
                    .background(Color(0xFF222222))
                    .border(if (isSelected) 2.dp else 0.dp, if (isSelected) BrandColors2.accent else Color.Transparent, shape),
            ) {
                // A song still being generated shows the generating placeholder instead of a cover.
                if (!song.isFinished) {
                    GeneratingCover(Modifier.fillMaxSize())
                } else {
                    // The arguments are passed by position: the cover URL, the label "song-cover",
                    // the songId, null, then the modifier and the crop scale.
                    CachedAsyncImageNamed(
                        song.coverUrl,
                        "song-cover",
                        song.songId,
                        null,
                        Modifier.fillMaxSize(),
                        ContentScale.Crop,
                    )
                }
            }
            // The title stays on one line and is cut with an ellipsis. A selected card shows it in
            // full white at semi-bold; the others show it at 70% alpha.
            Text(
                text = song.title,
                color = if (isSelected) Color.White else Color.White.copy(alpha = 0.7f),
                fontSize = 13.sp,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
