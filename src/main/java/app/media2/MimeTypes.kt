package app.media2

import android.webkit.MimeTypeMap
import coil3.annotation.InternalCoilApi
import kotlin.text.substringAfterLast
import kotlin.text.substringBeforeLast

object MimeTypes {
    @OptIn(InternalCoilApi::class)
    fun lookupMimeType(extension: String): String? {
        // Blank input returns null, and lowercasing lets "MP3" and "mp3" share one lookup.
        val extension = extension.takeIf { it.isNotBlank() }?.lowercase() ?: return null
        // The map result takes precedence, and coil's table is asked only when the map has no
        // entry.
        return (MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)) ?: coil3.util.MimeTypeMap.getMimeTypeFromExtension(extension)
    }

    /** Looks up the MIME type for the file extension (last dot-separated segment) of a URI or path. */
    fun extractExtension(uriOrPath: String): String? = uriOrPath
        .takeIf { it.isNotBlank() }
        ?.substringBeforeLast('#')
        ?.substringBeforeLast('?')
        ?.substringAfterLast('/')
        ?.substringAfterLast('.', "")
        ?.let { lookupMimeType(it) }
}
