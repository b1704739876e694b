package app.download

import android.content.Context
import app.profile.FileSaver

/** Saves a batch download's songs to Downloads through [SongDownloader], as a single download does. */
internal class SongFileSaver(context: Context) : FileSaver {
    private val downloader = SongDownloader(context)

    override suspend fun save(songId: String, url: String, fileName: String): String? =
        downloader.download(url, fileName).getOrNull()?.uri

    override fun cancel() = downloader.cancel()
}
