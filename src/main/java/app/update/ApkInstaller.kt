/*
 * Hands a downloaded APK to the system installer through a FileProvider content URI, and reports
 * through onEnd whether the intent could be started.
 */
package app.update

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

fun installApk(
    context: Context,
    apkFile: File,
    onEnd: (Boolean) -> Unit,
) {
    runCatching {
        require(apkFile.isFile && apkFile.length() > 0) { "Downloaded APK does not exist" }
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apkFile,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // NEW_TASK lets a non-activity context start the installer, and the read grant lets
            // the installer open the URI.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            setDataAndType(uri, "application/vnd.android.package-archive")
        }
        context.startActivity(intent)
    }.fold(
        onSuccess = { onEnd(true) },
        onFailure = { onEnd(false) },
    )
}
