/*
 * Downloads a file over HTTP on the IO dispatcher and saves it to the shared Downloads area, then
 * returns the folder it ended up in. download opens and records the connection, then passes its
 * stream to one of two writers: MediaStore on API 29 and later, or a plain file before that. Both
 * writers pump bytes through copyStream and delete partial output on any failure. cancel and reset
 * share two volatile fields with a running download. cancel sets a flag that is checked on every
 * chunk and drops the connection, and the flag stays set until reset is called.
 */
package app.download

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

class SongDownloader(context: Context) {
    companion object
    private val context: Context = context.applicationContext

    /**
     * Volatile so a cancel issued from another thread is seen by the copy loop running on the IO
     * thread.
     */
    @Volatile
    private var cancelled: Boolean = false

    /**
     * Set only while download holds an open connection, so cancel can disconnect it.
     */
    @Volatile
    private var connection: HttpURLConnection? = null
    /**
     * Copies in 16 KiB chunks and checks the cancel flag before every read, so a cancel stops the
     * copy within one chunk. read returns -1 at end of stream, which ends the loop.
     */
    private fun copyStream(input: InputStream, output: OutputStream) {
        val buffer = ByteArray(16_384)

        while (true) {
            if (cancelled) throw IllegalStateException("cancelled")
            val read = input.read(buffer)

            if (read <= 0) break
            output.write(buffer, 0, read)
        }

        output.flush()
    }

    // Folder of the stored item, falling back to the public Downloads directory.
    private fun resolveFolderPath(uri: Uri): String {
        // Any exception from the query becomes null. A cursor with no _data column or no rows also
        // gives null, which leads to the fallback.
        val dataPath: String? = runCatching {
            context.contentResolver.query(uri, arrayOf("_data"), null, null, null)
                ?.use { cursor ->
                    val column = cursor.getColumnIndex("_data")

                    if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
                }
        }.getOrNull()
        // A stored path such as /a/b/song.mp3 gives /a/b.
        val parent: String? = dataPath?.let { File(it).parent }

        if (!parent.isNullOrBlank())
            return parent

        return getDownloadsDir().absolutePath
    }

    private fun getDownloadsDir(): File {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    }

    private fun writeToDownloadsFile(name: String, stream: InputStream): SavedDownload {
        val dir = getDownloadsDir()

        // uniqueFile relies on createNewFile, which needs the directory to exist.
        if (!dir.exists()) dir.mkdirs()
        val out = uniqueFile(dir, name)

        try {
            FileOutputStream(out).use { copyStream(stream, it) }

            // The copy can finish normally even though cancel ran, for example after the last
            // chunk was read, so the flag is checked again here.
            if (cancelled) {
                out.delete()
                throw IllegalStateException("cancelled")
            }
        } catch (t: Throwable) {
            // Any failure, including cancellation, removes the partly written file before
            // rethrowing.
            out.delete()
            throw t
        }

        return SavedDownload(out.parent ?: dir.absolutePath)
    }

    private fun insertToMediaStore(name: String, stream: InputStream): SavedDownload {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg")
            // IS_PENDING 1 keeps the new item hidden from other apps while bytes are written. It
            // is cleared below only after a complete copy.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val item = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: throw IllegalStateException("mediastore insert failed")

        try {
            // A null stream from the resolver counts as a failure, and the catch below then
            // deletes the inserted row.
            resolver.openOutputStream(item)?.use { output ->
                copyStream(stream, output)
            } ?: throw IllegalStateException("mediastore stream failed")
            if (cancelled) {
                resolver.delete(item, null, null)
                throw IllegalStateException("cancelled")
            }

            // The same ContentValues is reused, so it is cleared to send only the IS_PENDING
            // change.
            values.clear()
            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            resolver.update(item, values, null, null)
        } catch (t: Throwable) {
            // Deletion is wrapped so that an error while removing the row does not hide the
            // original exception.
            runCatching { resolver.delete(item, null, null) }
            throw t
        }

        return SavedDownload(resolveFolderPath(item))
    }

    // Creates a new file, appending " (n)" before the extension when the name is taken.
    private fun uniqueFile(dir: File, name: String): File {
        val first = File(dir, name)

        // createNewFile checks and claims the name in one step, so two concurrent calls cannot
        // receive the same file.
        if (first.createNewFile()) return first
        val dot = name.lastIndexOf('.')
        // Only a dot after the first character marks an extension. song.mp3 becomes song (1).mp3,
        // then song (2).mp3, while .cache becomes .cache (1).
        val base = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        var index = 1

        while (true) {
            val next = File(dir, "$base ($index)$ext")

            if (next.createNewFile()) return next
            index++
        }
    }

    /**
     * The flag stays set after this, so every later download fails at once until reset is called.
     */
    fun cancel() {
        cancelled = true
        connection?.disconnect()
    }

    fun reset() {
        cancelled = false
        connection = null
    }

    suspend fun download(url: String, fileName: String): Result<SavedDownload> {
        return withContext(Dispatchers.IO) {
            // runCatching turns every exception, including cancellation and HTTP errors, into a
            // failed Result rather than throwing to the caller.
            runCatching {
                if (cancelled) throw IllegalStateException("cancelled")
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 20_000
                    readTimeout = 60_000
                    instanceFollowRedirects = true
                    requestMethod = "GET"
                }

                connection = conn
                try {
                    conn.connect()
                    val code = conn.responseCode

                    // Any status outside 2xx, for example 404, fails with the message http 404
                    // before anything is written.
                    if (code !in 200..299) throw IllegalStateException("http $code")
                    if (Build.VERSION.SDK_INT >= 29) {
                        insertToMediaStore(fileName, conn.inputStream)
                    } else {
                        writeToDownloadsFile(fileName, conn.inputStream)
                    }
                } finally {
                    // Clearing the field keeps a later cancel from disconnecting a finished
                    // connection.
                    conn.disconnect()
                    connection = null
                }
            }
        }
    }
}
