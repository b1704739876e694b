package app.profile

/** Saves the songs of a batch download to the device. */
interface FileSaver {
    /** Downloads [url] for [songId] into a file named [fileName]; gives the saved path, or null. */
    suspend fun save(songId: String, url: String, fileName: String): String?

    /** Stops the saves in progress. */
    fun cancel()
}
