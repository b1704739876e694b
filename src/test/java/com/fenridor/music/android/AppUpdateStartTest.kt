package com.fenridor.music.android

import android.content.Intent
import android.net.Uri
import com.taobao.orange.OrangeConfig
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The update manifest in remote config (the Orange stand-in): a version no newer than the app's
 * offers nothing; a newer one shows the update dialog, whose download fetches the APK the API
 * stand-in serves, shows its progress on About and ends with the installer opened on the file
 * through the FileProvider (J70).
 */
@RunWith(RobolectricTestRunner::class)
class AppUpdateStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    private fun manifest(versionCode: Int, url: String) =
        """{"schemaVersion":1,"versionName":"0.3.$versionCode","versionCode":$versionCode,"publishedAt":"2026-12-01T00:00:00Z",""" +
            """"downloadUrl":"$url","title":"HappyShrimp 0.3.$versionCode","changelog":["Faster start"]}"""

    /** A small APK: a zip with a manifest entry and some content. */
    private fun apk(): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
            zip.write(ByteArray(64))
            zip.putNextEntry(ZipEntry("classes.dex").apply { method = ZipEntry.STORED; size = 2_000_000; crc = java.util.zip.CRC32().apply { update(ByteArray(2_000_000)) }.value })
            zip.write(ByteArray(2_000_000))
        }
    }.toByteArray()

    @Test
    fun newerVersionIsOfferedDownloadedAndInstalled() {
        val url = driver.server.addFile("updates/happyshrimp-31.apk", apk(), "application/vnd.android.package-archive")
        // The version the app has: nothing is offered.
        OrangeConfig.getInstance().setConfig("happyMusicAndroid", "android_update_manifest", manifest(22, url))
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://page?target=settings")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.signInOnCodeScreen("13800000070")
        driver.clickTag("settings_about")
        val row = { driver.textsIn(driver.awaitTag("settings_about_app_update")) }
        assertTrue(row().toString(), driver.app.getString(R.string.settings_about_no_update) in row())
        assertFalse("app_update_confirm" in driver.tags())

        // A newer version: the dialog offers it; its download shows progress, then the installer opens.
        OrangeConfig.getInstance().setConfig("happyMusicAndroid", "android_update_manifest", manifest(31, url))
        driver.awaitText("HappyShrimp 0.3.31")
        driver.awaitText("Faster start")
        driver.clickTag("app_update_confirm")
        val downloading = driver.app.getString(R.string.update_downloading_percent, "").substringBefore(" ")
        driver.await("download progress") { row().firstOrNull { it.startsWith(downloading) } }
        val install = driver.await("installer") { shadowOf(driver.app).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.fenridor.music.android.fileprovider", install.data?.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(driver.server.requests.toString(), "GET /updates/happyshrimp-31.apk" in driver.server.requests)
        driver.await("downloaded") { row().takeIf { driver.app.getString(R.string.update_downloaded) in it } }
    }
}
