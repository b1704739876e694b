/*
 * Builds the header of a playlist screen in Compose: a fixed top gap, a centered title and
 * subtitle, a row with a shuffle button and a white play-all button, then the description text.
 * Taps on the two buttons go straight to the shell's feed controller, calling playRandom for
 * shuffle and playAll for play-all. A separate footer composable turns a load-more state into a
 * retry prompt, an end note or empty text, and runs a caller-supplied action when tapped. Small
 * helpers read and write a caller-owned MutableState holding a selected song with its index.
 */
package app.profile2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.comments.PlaylistContent
import app.design.AppIcon
import app.design.AppResponsiveLayout
import app.design.AppTheme2
import app.design.BrandColors
import app.design.IconType
import app.design.SerifTextStyles
import app.design.noRippleClickable
import app.design.parseHexColor
import app.list.PlaylistChoice
import app.resources.AppStrings
import app.resources.ResourceIds
import community.PlaylistSong

/**
 * Every color lookup in this file reads this palette, so the hero and the footer always use the
 * dark color set.
 */
private val palette: AppTheme2.DarkColors = AppTheme2.DarkColors

@Composable
private fun PlaylistFooterText(
    choice: PlaylistChoice,
    onClick: () -> Unit
) {
    // The horizontal padding sits outside the click area, while the vertical padding sits inside
    // it, so the tappable region includes the 2dp above and below the text.
    Text(
        text = choice.footer,
        color = palette.textMuted,
        fontSize = 12.sp,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp)
            .testTag("playlist_footer")
            .noRippleClickable(onClick = onClick)
            .padding(vertical = 2.dp)
    )
}

/** The footer's text for a load-more state: the retry prompt after an error, the end note at the end, else none. */
private val PlaylistChoice.footer: String
    /**
     * Idle and Loading give an empty string, so the footer still takes part in layout and stays
     * clickable while showing no text.
     */
    @Composable get() = when (this) {
        is PlaylistChoice.Error -> stringResource(AppStrings.loadMoreRetry)
        PlaylistChoice.End -> stringResource(AppStrings.loadMoreEmpty)
        PlaylistChoice.Idle, PlaylistChoice.Loading -> ""
    }

/**
 * After this call, currentSelection returns null until selectSong stores a new pair.
 */
private fun clearSelection(selectedSong: MutableState<PlaylistSongAction?>) = assignState(selectedSong, null)

private fun assignState(selectedSong: MutableState<PlaylistSongAction?>, state: PlaylistSongAction?) { selectedSong.value = state }

private fun shuffleAll(shell: AppShell) = shell.feedController.playRandom()

/**
 * Stores the song together with its index as one value, replacing any earlier selection in the
 * same holder.
 */
private fun selectSong(selectedSong: MutableState<PlaylistSongAction?>, song: PlaylistSong, index: Int) = assignState(selectedSong, PlaylistSongAction(song, index))

private fun currentSelection(selectedSong: MutableState<PlaylistSongAction?>): PlaylistSongAction? = selectedSong.value

@Composable
internal fun PlaylistHero(
    shell: AppShell,
    playlist: PlaylistContent,
    layout: AppResponsiveLayout
) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        // The status bar inset is applied first. The horizontal padding then adds 2dp to the
        // layout's list inset, so an inset of 16dp gives 18dp on each side.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(horizontal = layout.listContentInset + 2.dp)
                .padding(bottom = 8.dp)
        ) {
            // This fixed 220dp gap puts the title well below the top edge and does not change with
            // the layout.
            Spacer(modifier = Modifier.height(220.dp))
            Text(
                text = playlist.title,
                color = palette.textPrimary,
                style = SerifTextStyles.serifTextStyle(size = 26, weight = FontWeight.Bold),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = playlist.sub,
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 14.sp,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .padding(top = 20.dp)
                    .fillMaxWidth()
            ) {
                squareBtn(
                    onClick = { shuffleAll(shell) },
                    contentDescription = "playlist_shuffle",
                    icon = { AppIcon(type = IconType.Shuffle, size = 18.dp, tint = palette.textPrimary) }
                )
                // weight(1f) gives this button the width left after the shuffle button and the
                // 14dp gap, but widthIn caps it at 210dp, so on wide rows some space is left after
                // it. clip comes before background so that the white fill gets the rounded
                // corners. The click handler comes before the padding, so the whole padded box
                // responds to taps.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .widthIn(max = 210.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.White)
                        .testTag("playlist_play_all")
                        .noRippleClickable { playAll(shell) }
                        .padding(vertical = 15.dp, horizontal = 15.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The icon and the label share the same dark hex color so that they read
                        // as one unit against the white button.
                        AppIcon(
                            type = IconType.Play,
                            size = 18.dp,
                            tint = parseHexColor("1a1a1a")
                        )
                        Text(
                            text = stringResource(id = ResourceIds.playAll),
                            color = parseHexColor("1a1a1a"),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            Text(
                text = playlist.desc,
                color = palette.textMuted,
                fontSize = 13.5.sp,
                lineHeight = 22.sp,
                modifier = Modifier
                    .padding(top = 20.dp)
                    .fillMaxWidth()
            )
        }
    }
}

/**
 * Play-all goes through the same feed controller as shuffle, so both buttons act on whatever
 * content that controller holds.
 */
private fun playAll(shell: AppShell) = shell.feedController.playAll()
