/*
 * Lazily renders the application's launcher icon into a 256-pixel square PNG under the cache
 * directory and returns its absolute path, keeping the first successful path in memory.
 * getIconPath reads the field without locking, then rechecks it inside a lock so that only one
 * thread writes the file. saveAppIcon does the disk work and reports any failure as null.
 */
package app.share

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import app.log.AppLogger
import java.io.File
import java.io.FileOutputStream

/**
 * Cache a stable local icon path for QQ images.
 */
internal class AppIconProvider(private val application: Application) {

    /**
     * Volatile, so the unlocked read in getIconPath sees a path that another thread published.
     */
    @Volatile
    private var iconPath: String? = null

    private companion object {
        const val ICON_SIZE: Int = 256
    }

    fun getIconPath(): String? {
        iconPath?.let { return it }
        synchronized(this) {
            val cached = iconPath
            if (cached != null) return cached
            // A failure leaves the field null, so the next call tries again.
            val path = saveAppIcon() ?: return null
            iconPath = path
            return path
        }
    }

    private fun saveAppIcon(): String? {
        return runCatching {
            val dir = File(application.cacheDir, "qq-share").apply {
                mkdirs()
            }
            val file = File(dir, "app-icon.png")
            if (!file.isFile || file.length() == 0L) {
                val drawable = application.applicationInfo.loadIcon(application.packageManager)
                val bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888)
                drawable.setBounds(0, 0, ICON_SIZE, ICON_SIZE)
                drawable.draw(Canvas(bitmap))
                FileOutputStream(file).use { output ->
                    check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                }
                bitmap.recycle()
            }
            file.absolutePath
        }.onFailure { failure ->
            AppLogger.info("QQShareSDK", "app icon fallback failed, error=${failure::class.java.simpleName}")
        }.getOrNull()
    }
}
