/*
 * Refreshes a song's editable publish fields from the repository. loadDraft turns the song into a
 * publish-form request, asks the song repository for the stored form, and returns a copy of the
 * song carrying the form's title, prompt, lyrics and cover fields.
 */
package app.generation

import app.AppServices
import app.log.Logger
import app.profile.MySong
import app.profile.PublishSongFormData

object DraftPublisher {
    suspend fun loadDraft(song: MySong): MySong {
        Logger.AppLogger.d("PublishDraft", "stage=load, songId=${song.songId}")
        val form =
            AppServices
                .instance
                .songRepository
                .loadPublishForm(song.toPublishRequest())
        // Used only for the log line: true when the returned form has a non-blank cover media id.
        val previewLoaded = !form.coverMediaId.isNullOrBlank()
        Logger.AppLogger.d("PublishDraft", "stage=load_done, songId=${song.songId}, coverFilled=$previewLoaded")
        return song.copy(
            title = form.title,
            prompt = form.prompt,
            lyrics = form.lyrics,
            coverUrl = form.coverUrl,
            coverMediaId = form.coverMediaId,
        )
    }

    private fun MySong.toPublishRequest(): PublishSongFormData = PublishSongFormData(
        songId = songId,
        title = title,
        prompt = prompt,
        lyrics = lyrics,
        coverUrl = coverUrl,
        coverMediaId = coverMediaId,
    )
}
