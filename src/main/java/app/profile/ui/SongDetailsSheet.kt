/*
 * Shows the details dialog for a created song. It logs a prompt-open event, then a close event
 * with the elapsed time. It loads the song's play template in the background, and it substitutes
 * fallback strings for a blank title, prompt or lyrics. formatArtistHandle turns an artist name
 * into an @handle.
 */
package app.profile.ui

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.res.stringResource
import app.AppServices
import app.analytics.PageTracker
import app.analytics2.AnalyticsEvents
import app.analytics2.TelemetryHub
import app.profile.CreationResultSong
import app.resources.ResourceIds
import app.share.result.Result2
import dialog.SongDetailsSheet as DetailsSheetDialog
import dialog.SongDetailsSheetData
import dialog.formatDate
import song.content.PlayTemplateDetail

object SongDetailsSheet {
    object SongDetailsSheet {
        @Composable
        private fun startPromptTimer(song: CreationResultSong) {
            // Keyed on songId, so changing the song disposes the old effect, which logs its close,
            // and then starts a new open event and timer.
            DisposableEffect(song.songId) {
                // elapsedRealtime is monotonic, so wall-clock changes cannot distort the measured
                // duration.
                val startRealtimeMs = SystemClock.elapsedRealtime()
                TelemetryHub.instance.track(AnalyticsEvents.promptEvent("prompt", song.songId, PageTracker.instance.currentContext))
                onDispose {
                    // The clamp keeps the duration from going negative, and the close reason is
                    // always "system_close", however the sheet was dismissed.
                    val closeDurationMs = (SystemClock.elapsedRealtime() - startRealtimeMs).coerceAtLeast(0L)
                    TelemetryHub.instance.track(AnalyticsEvents.panelClose("prompt", song.songId, closeDurationMs, "system_close", PageTracker.instance.currentContext))
                }
            }
        }

        @Composable
        fun showSongDetailsSheet(song: CreationResultSong, artist: String, onDismiss: () -> Unit) {
            startPromptTimer(song)

            // Loads the song's template and keeps it only when it has a template type.
            val details by produceState<PlayTemplateDetail?>(initialValue = null, key1 = song.songId) {
                // A Failure result becomes null and falls through to the null branch below, so the
                // sheet shows no template.
                val detail = when (val r = AppServices.instance.songRepository.getSongDetail(song.songId)) {
                    is Result2.Success -> r.value
                    is Result2.Failure -> null
                }
                // Whitespace-only ids count as missing, and padded ids are trimmed, so " abc " is
                // looked up as "abc".
                val templateBizId = detail?.templateBizId?.trim()?.takeIf { it.isNotEmpty() }
                if (templateBizId == null) {
                    value = null
                    return@produceState
                }
                // A settings entry with a blank templateType is discarded, which leaves details
                // null.
                value = AppServices.instance.creationSettings.get(templateBizId)?.takeIf { it.templateType.isNotBlank() }
            }

            // A prompt of only spaces gets the promptEmpty text.
            val promptText = song.prompt?.trim()?.takeIf { it.isNotEmpty() } ?: stringResource(ResourceIds.promptEmpty)
            // A null instrumental counts as not instrumental; instrumental songs show the
            // instrumental text even when lyrics exist.
            val lyricsText = if (song.instrumental == true) {
                stringResource(ResourceIds.instrumentalLyrics)
            } else {
                song.lyrics?.takeIf { it.isNotBlank() } ?: stringResource(ResourceIds.lyricsEmpty)
            }
            DetailsSheetDialog(
                data = SongDetailsSheetData(
                    songId = song.songId,
                    title = song.title.ifBlank { stringResource(ResourceIds.untitledSong) },
                    artist = artist,
                    coverUrl = song.coverUrl,
                    modelLabel = stringResource(ResourceIds.songDetailsPromptText),
                    createdAtLabel = formatDate(song.createdAtMs),
                    aiGeneratedLabel = stringResource(ResourceIds.songDetailsGenreText),
                    promptTitle = if (!song.prompt.isNullOrBlank()) stringResource(ResourceIds.promptBlockTitle) else "",
                    prompt = promptText,
                    lyricsTitle = if (song.instrumental != true && !song.lyrics.isNullOrBlank()) stringResource(ResourceIds.lyricsBlockTitle) else "",
                    lyrics = lyricsText,
                    playTemplateName = details?.templateType,
                    playTemplateCoverUrl = details?.let { AppServices.instance.eventBus.getCover(it.templateBizId) },
                    playTemplateBizId = details?.templateBizId,
                    promptCopiedMessage = stringResource(ResourceIds.promptCopied),
                    lyricsCopiedMessage = stringResource(ResourceIds.lyricsCopied),
                ),
                interactionPrefix = "creation_result_song_details",
                sheetTestTag = "creation_result_song_details",
                dismissInteractionId = "creation_result_song_details_backdrop",
                onDismiss = onDismiss
            )
        }
        fun formatArtistHandle(artist: String): String {
    val clean = artist.trim().trimStart('@').trim()
    return if (clean.isEmpty()) "" else "@$clean"
}
    }

}
