package app.download

/** Outcome of a song download, shown by the download sheet as a toast. */
sealed interface DownloadResult {
    /** The song was saved; title names it in the toast, uri is the folder it was saved to. */
    data class Success(val title: String, val uri: String) : DownloadResult

    data object Failed : DownloadResult

    /** The watermark preference could not be saved. */
    data object WatermarkFailed : DownloadResult
}

/** Where SongDownloader saved a file: the folder path or the MediaStore folder. */
class SavedDownload(val uri: String)
