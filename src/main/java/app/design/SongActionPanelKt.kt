/*
 * Lays out a song's action panel: a header row with a cover slot, the title and an optional
 * artist/album line, then a thin divider, then one tappable row for each action. Whether artist or
 * album is non-empty sets the cover size, the header's minimum height, the title weight and the
 * action row height. Each action row sends taps to its own onClick and is tagged with its key. A
 * non-null badge adds a small pill after the row's label.
 */
package app.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * An empty actions list leaves only the header and divider. bottomPadding changes only the space
 * below the last row.
 */
@Composable
internal fun songActionPanel(
    title: String,
    actions: List<HHSongAction>,
    cover: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    artist: String? = null,
    album: String? = null,
    bottomPadding: Dp = 12.dp,
) {
    // A second line under the title makes the header slightly more compact
    val hasSubtext = !artist.isNullOrEmpty() || !album.isNullOrEmpty()
    // The caller's modifier comes first, so its size or background applies outside the 16dp
    // padding added here.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 16.dp, bottom = bottomPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The minimum height matches the cover size, 40dp or 44dp, so the row is never shorter
        // than the cover.
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = if (hasSubtext) 40.dp else 44.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The caller's cover content sits at the top-start of a fixed square.
            Box(Modifier.size(if (hasSubtext) 40.dp else 44.dp), contentAlignment = Alignment.TopStart) { cover() }
            // weight(1f) gives the text column whatever width is left after the cover and the 12dp
            // gap, and the title's ellipsis applies within that width.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.5.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    title,
                    color = Color(0xFFE8E8E8),
                    fontSize = 16.sp,
                    fontWeight = if (hasSubtext) FontWeight.Normal else FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (hasSubtext) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        if (!artist.isNullOrEmpty()) {
                            Text(artist, color = Color(0xFF7D7D7D), fontSize = 12.sp, maxLines = 1)
                        }
                        // The divider appears only when both values are present. For example,
                        // artist "A" with a null album shows the artist text alone, with no
                        // divider.
                        if (!artist.isNullOrEmpty() && !album.isNullOrEmpty()) {
                            Box(Modifier.size(0.5.dp, 10.dp).background(Color(0xFF434343)))
                        }
                        if (!album.isNullOrEmpty()) {
                            Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                                AppIcon(IconType.Play, size = 12.dp, tint = Color(0xFF7D7D7D))
                                Text(album, color = Color(0xFF7D7D7D), fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
        // The 12dp gap and the 0.5dp line separate the header from the first action row.
        androidx.compose.foundation.layout.Spacer(Modifier.height(12.dp))
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(Color(0xFF1D1D1D)))
        // Rows are 50dp tall with a subtext line and 52.5dp without. Duplicate action keys would
        // give several rows the same test tag.
        actions.forEach { action ->
            Row(
                modifier = Modifier.fillMaxWidth().height(if (hasSubtext) 50.dp else 52.5.dp)
                    .noRippleClickable(onClick = action.onClick)
                    .testTag(action.key),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each icon sits centred in a fixed 20dp box, so labels line up across rows.
                Box(Modifier.size(20.dp), contentAlignment = Alignment.Center) {
                    AppIcon(action.glyph, size = 20.dp, tint = Color(0xFFE8E8E8))
                }
                androidx.compose.foundation.layout.Spacer(Modifier.width(12.dp))
                Text(
                    action.label,
                    color = Color(0xFFE8E8E8),
                    fontSize = 16.sp,
                )
                // The 9dp corner radius is half the pill's 18dp height, which gives it fully
                // rounded ends.
                action.badge?.let { badge ->
                    androidx.compose.foundation.layout.Spacer(Modifier.width(12.dp))
                    Row(
                        modifier = Modifier
                            .height(18.dp)
                            .background(Color(0x1AFE6849), RoundedCornerShape(9.dp))
                            .padding(horizontal = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AppIcon(IconType.Credits, size = 12.dp, tint = AppColors.common)
                        // Matching lineHeight to fontSize and dropping font padding keeps the 12sp
                        // text vertically centred in the 18dp pill.
                        Text(badge, color = AppColors.common, fontSize = 12.sp, lineHeight = 12.sp, style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)))
                    }
                }
            }
        }
    }
}
