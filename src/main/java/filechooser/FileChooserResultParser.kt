package filechooser

import android.app.Activity
import android.content.Intent
import android.net.Uri

/** Reads the URIs a file chooser activity returned. */
class FileChooserResultParser {
    /**
     * The picked URIs, in order and without repeats: every clip item first (multiple selection),
     * then the single data URI. A cancelled or failed result, or no data, gives an empty list.
     */
    fun parse(resultCode: Int, data: Intent?): List<Uri> {
        if (resultCode != Activity.RESULT_OK || data == null) return emptyList()
        val uris = LinkedHashSet<Uri>()
        data.clipData?.let { clip ->
            for (index in 0 until clip.itemCount) {
                clip.getItemAt(index).uri?.let(uris::add)
            }
        }
        data.data?.let(uris::add)
        return uris.toList()
    }
}
