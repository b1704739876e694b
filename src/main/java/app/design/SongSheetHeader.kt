/*
 * Draws a one-row song header: a 40dp rounded cover image, a title above an artist line, and two
 * optional slots the caller fills. The Row spaces its children 12dp apart and gives the text
 * column all leftover width. This keeps the cover and the trailing content at their measured
 * sizes, and long text is cut off with an ellipsis. The cover is loaded through CachedAsyncImage
 * with the fixed namespace "song-sheet-cover" and imageKey as its key.
 */
package app.design

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.image.CachedAsyncImage as CachedAsyncImageNamed

/**
 * artistExtra runs in RowScope beside the artist text. trailing is placed at the row's end.
 */
@Composable
fun SongSheetHeader(
    title: String,
    artist: String,
    imageUrl: String?,
    imageKey: String?,
    modifier: Modifier = Modifier,
    artistExtra: (@Composable RowScope.() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clip and border use the same 5.5dp shape, so the border follows the rounded corners.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(5.5.dp))
                .border(0.5.dp, Color(0xFF222222), RoundedCornerShape(5.5.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // matchParentSize fills the 40dp box without changing its size. Crop fills the square
            // and trims the image's overflow.
            CachedAsyncImageNamed(
                url = imageUrl,
                cacheNamespace = "song-sheet-cover",
                cacheKey = imageKey,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
                backgroundColor = Color(0xFF222222),
            )
        }

        // With trailing content 48dp wide on a 360dp row, the column gets 360 - 40 - 48 - 24 (two
        // gaps) = 248dp. Without trailing content there is only one 12dp gap.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = Color(0xFFE8E8E8),
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 22.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = artist,
                    color = Color(0xFF7D7D7D),
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The 8dp spacer is added only together with artistExtra, so a lone artist name
                // has no trailing gap.
                if (artistExtra != null) {
                    Spacer(Modifier.width(8.dp))
                    artistExtra()
                }
            }
        }

        // When trailing is null, nothing is emitted and the Row adds no third gap.
        trailing?.invoke()
    }
}
