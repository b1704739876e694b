/*
 * Builds the display data for a song details sheet from a SongStateManager and passes it to the
 * shared sheet composable, while reporting panel show and close telemetry keyed by the song id. On
 * each recomposition the source and lyrics states are read, and each is turned into either the
 * manager's text or a localized placeholder. formatArtistHandle normalizes the artist shown in the
 * sheet.
 */
package app.player.ui

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.analytics.PageTracker
import app.analytics2.AnalyticsEvents
import app.analytics2.TelemetryHub
import app.home2.Song
import app.playback.LyricsState
import app.playback.SongStateManager
import app.resources.ResourceIds
import dialog.SongDetailsSheetData
import dialog.formatDate
import dialog.SongDetailsSheet as sheet

@Composable
fun showSongDetailsSheet(
    songStateManager: SongStateManager,
    song: Song,
    onDismiss: () -> Unit
) {
    // The start time is taken when this effect enters composition for the current songId.
    // onDispose runs when the sheet leaves composition or songId changes, so the reported duration
    // covers that span, and coerceAtLeast(0L) keeps it from being negative.
    DisposableEffect(song.songId) {
        val start = SystemClock.elapsedRealtime()
        onDispose {
            TelemetryHub.instance.track(
                AnalyticsEvents.panelClose(
                    panelName = "prompt",
                    panelId = song.songId,
                    durationMs = (SystemClock.elapsedRealtime() - start).coerceAtLeast(0L),
                    closeReason = "system_close",
                    pageContext = PageTracker.instance.currentContext
                )
            )
        }
    }

    // Keyed on songId, so recompositions do not resend the show event; switching songs disposes
    // the old effect (close event) and launches a new show.
    LaunchedEffect(song.songId) {
        TelemetryHub.instance.track(
            AnalyticsEvents.panelShow(
                panelName = "prompt",
                panelId = song.songId,
                pageContext = PageTracker.instance.currentContext,
                templateId = songStateManager.getAudioUrl(song)
            )
        )
    }

    val source = songStateManager.getSourceState(song)
    val lyrics = songStateManager.getSongState(song)
    // Idle and Loading share the loading text, and Content falls back to an empty string when the
    // manager returns null.
    val text = when (source) {
        LyricsState.Content -> songStateManager.getSourceUrl(song).orEmpty()
        LyricsState.Empty -> stringResource(ResourceIds.ideaEmpty)
        LyricsState.Error -> stringResource(ResourceIds.ideaError)
        LyricsState.Idle, LyricsState.Loading -> stringResource(ResourceIds.ideaLoading)
    }
    val promptText = when (lyrics) {
        LyricsState.Content -> songStateManager.getLyrics(song).orEmpty()
        LyricsState.Empty -> stringResource(ResourceIds.lyricsEmpty)
        LyricsState.Error -> stringResource(ResourceIds.lyricsError)
        LyricsState.Idle, LyricsState.Loading -> stringResource(ResourceIds.lyricsLoading)
    }
    // Null, or a value that is empty after trimming, becomes null; for example "  " trims to ""
    // and yields null.
    val imageOrg = songStateManager.getImageUrl(song)?.trim().takeUnless { it.isNullOrEmpty() }
    val duration = songStateManager.getDuration(song)
    // Formatting reruns only when duration changes.
    val durationText = remember(duration) { formatDate(duration) }

    // The copied messages are non-null only for Content states whose text is not blank, so
    // placeholder strings never get a copied message.
    val sheetData = SongDetailsSheetData(
        songId = song.songId,
        title = song.title,
        artist = formatArtistHandle(song.artist),
        coverUrl = song.coverUrl,
        modelLabel = imageOrg,
        createdAtLabel = durationText,
        aiGeneratedLabel = stringResource(ResourceIds.titleDuration),
        promptTitle = stringResource(ResourceIds.titleIdea),
        prompt = text,
        lyricsTitle = stringResource(ResourceIds.titleLyrics),
        lyrics = promptText,
        playTemplateName = songStateManager.getCachedUrl(song),
        playTemplateCoverUrl = songStateManager.getResolvedUrl(song),
        playTemplateBizId = songStateManager.getAudioUrl(song),
        promptCopiedMessage = if (source == LyricsState.Content && text.isNotBlank()) {
            stringResource(ResourceIds.ideaInfo)
        } else {
            null
        },
        lyricsCopiedMessage = if (lyrics == LyricsState.Content && promptText.isNotBlank()) {
            stringResource(ResourceIds.lyricsInfo)
        } else {
            null
        }
    )

    sheet(
        data = sheetData,
        interactionPrefix = "player_song_details",
        sheetTestTag = "player_song_details_sheet",
        dismissInteractionId = "player_song_details_backdrop",
        onDismiss = onDismiss
    )
}

/** Normalizes an artist name to a single leading '@', or an empty string if nothing remains. */
fun formatArtistHandle(artist: String): String {
    // trimStart removes every leading '@', and the second trim drops spaces after them: " @@Alice
    // " gives "@Alice", "@ bob" gives "@bob", and "@@" gives "".
    val value = artist.trim().trimStart('@').trim()
    return value.takeIf { it.isNotEmpty() }?.let { "@$it" }.orEmpty()
}
