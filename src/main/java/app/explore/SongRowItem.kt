/*
 * Renders one song row of a lazy list and reports what happens to it to telemetry. Each call reads
 * the song at the given index and derives two keys: one for analytics, and one compared with
 * selectedKey to decide highlighting. When the index nears the end of allSongs, the row asks the
 * view model for the next page. Tapping the row records a click only while the selected song is
 * highlighted, then hands playback to onSongClick with a callback that logs a play event; the
 * trailing button forwards the song to onMoreClick.
 */
package app.explore

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.analytics2.AnalyticsEvents
import app.analytics2.TelemetryHub

import app.design.AppIcon
import app.design.BrandColors
import app.design.CoverLabel
import app.design.IconType
import app.design.noRippleClickable

import app.home2.Song

import app.playback.PlaybackSelectionOverlay

import dialog.DeveloperInteractionModifiers

import feed.HitMusicState
import feed.MusicFeedViewModel

/**
 * Carries everything a row needs besides its index; formatCount turns a play count into display
 * text, and moreDescription labels the overflow button for accessibility.
 */
internal class SongRowItem(
    private val songs: List<Song>,
    private val selectedKey: String?,
    private val isPlaying: Boolean,
    private val highlightSelected: Boolean,
    private val state: HitMusicState,
    private val allSongs: List<Song>,
    private val viewModel: MusicFeedViewModel,
    private val onSongClick: (Song, Int, List<Song>, () -> Unit) -> Unit,
    private val onMoreClick: (Song) -> Unit,
    private val moreDescription: String,
    private val formatCount: (Any?) -> String,
) {
    /**
     * index must lie within songs, since songs[index] throws for any other value.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val song = songs[index]
        // songKey falls back to the numeric id, so id 42 gives "42", while feedKey gives
        // "explore-feed-42", the form matched against selectedKey.
        val songKey = song.songId ?: song.id.toString()
        val feedKey = song.songId ?: "explore-feed-${song.id}"
        val isSelectedSong = feedKey == selectedKey
        // Animation needs the song to be both selected and playing; the overlay's play state needs
        // selection plus highlightSelected.
        val shouldAnimateSong = isSelectedSong && isPlaying
        val showPlayStateOverlay = isSelectedSong && highlightSelected
        // Both a null and a blank category become "all", so analytics always get a non-blank
        // label.
        val category = state.selectedCategory?.ifBlank { "all" } ?: "all"

        // Keyed on index and list size, so the check reruns when more songs arrive, not only on
        // first composition.
        LaunchedEffect(index, allSongs.size) {
            // With 20 songs, indices 17 to 19 request the next page, provided the state reports
            // more data and no load is running.
            if (index >= allSongs.size - 3 && state.hasMore && !state.isLoadingMore) {
                viewModel.loadMore()
            }
        }
        // Logs one impression per combination of category, key and position; recomposing with the
        // same values doesn't refire it.
        LaunchedEffect(category, songKey, index) {
            TelemetryHub.track(
                AnalyticsEvents.hitMusicSongImpression(
                    category = category,
                    songId = songKey,
                    filePath = songKey,
                    index = index,
                ),
            )
        }

        // The outer row and both tap targets share the slot key "hit-song-slot:index"; only the
        // outer one is marked interactive.
        Row(
            modifier =
                DeveloperInteractionModifiers.markInteractive(
                    DeveloperInteractionModifiers.key(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 50.dp)
                            .testTag("hit_music_song_row"),
                        "hit-song-slot:$index",
                    ),
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) gives the tap area all the width left after the fixed 44 dp more button.
            Row(
                modifier =
                    DeveloperInteractionModifiers.key(
                        Modifier
                            .weight(1f)
                            .testTag("hit_music_song"),
                        "hit-song-slot:$index",
                    ).noRippleClickable {
                        // The click event is recorded only when the selected song shows its
                        // play-state overlay; other taps skip it but still reach onSongClick.
                        if (showPlayStateOverlay) {
                            TelemetryHub.track(
                                AnalyticsEvents.hitMusicSongClick(
                                    category = category,
                                    songId = songKey,
                                    filePath = songKey,
                                    index = index,
                                ),
                            )
                        }
                        // The last argument logs a play event, and it fires only if onSongClick
                        // invokes it.
                        onSongClick(
                            song,
                            index,
                            allSongs,
                            {
                                TelemetryHub.track(
                                    AnalyticsEvents.hitMusicPlay(
                                        category = category,
                                        songId = songKey,
                                        filePath = songKey,
                                        index = index,
                                    ),
                                )
                            },
                        )
                    },
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier =
                        Modifier
                            .size(50.dp)
                            .clip(RoundedCornerShape(4.dp)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The cover fills the clipped 50 dp box, and the overlay draws above it
                    // because later Box children stack on top.
                    CoverLabel(
                        Modifier.fillMaxSize(),
                        4.dp,
                        song.coverUrl,
                    )
                    if (isSelectedSong) {
                        PlaybackSelectionOverlay(shouldAnimateSong, showPlayStateOverlay)
                    }
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The title takes the brand colour only for a selected song without
                    // highlightSelected; every other case uses the fixed light grey.
                    Text(
                        song.title,
                        color = if (isSelectedSong && !highlightSelected) BrandColors.primary else Color(0xFFE8E8E8),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    ExploreSongComponents.ExploreSongMetadata(
                        song.artist,
                        playCount = formatCount(song.playCount),
                        color = Color(0xFF7D7D7D),
                    )
                }
            }
            // This 44 dp target sits outside the row's clickable area, so tapping it reaches
            // onMoreClick without going through onSongClick.
            Box(
                modifier =
                    DeveloperInteractionModifiers.key(
                        Modifier
                            .size(44.dp)
                            .noRippleClickable {
                                onMoreClick(song)
                            }.testTag("hit_music_song_more"),
                        "hit-song-slot:$index",
                    ).semantics { contentDescription = moreDescription },
                contentAlignment = Alignment.Center,
            ) {
                AppIcon(
                    IconType.More,
                    modifier = Modifier.rotate(90f),
                    size = 16.dp,
                    tint = Color(0xFF7D7D7D),
                )
            }
        }
    }
}
