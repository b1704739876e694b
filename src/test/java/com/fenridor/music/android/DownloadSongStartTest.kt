package com.fenridor.music.android

import android.content.ContentUris
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The now-playing "more" sheet of the user's own work offers download, not report; the download sheet asks
 * the server for the file until it is ready, saves it to Downloads and says so (J48).
 */
@RunWith(RobolectricTestRunner::class)
class DownloadSongStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun ownWorkIsDownloadedToDownloads() {
        val phone = "13800000048"
        val work = driver.server.addWork(phone, "Quiet Tide")
        // The host has no media provider: the Downloads entry the app inserts (the first) is
        // written to the public Downloads folder, as the provider would.
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "User0048 - Quiet Tide.mp3")
        val resolver = shadowOf(driver.app.contentResolver)
        resolver.setNextDatabaseIdForInserts(0)
        resolver.registerOutputStreamSupplier(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1)) {
            saved.parentFile?.mkdirs()
            FileOutputStream(saved)
        }
        driver.startAsGuest()
        driver.clickTag("bottom_nav_me")
        driver.signInOnCodeScreen(phone)
        driver.clickTag("mine_cell_$work")
        driver.clickTag("player_mini_bar_open")
        driver.clickTag("recommendation_more")
        driver.awaitTag("player_song_actions_sheet")
        // One's own work is not offered for report.
        assertFalse("player_song_actions_report" in driver.tags())
        driver.clickTag("player_song_actions_download")
        driver.clickTag("download_sheet_action")
        driver.awaitText(driver.app.getString(R.string.download_success_format, "Quiet Tide"))
        assertEquals(2, driver.server.requests.count { it == "POST /api/v1/song/download" })
        assertEquals("User0048 - Quiet Tide.mp3", resolver.insertStatements.single().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // The stand-in's tone for the song: a WAV header and eight thousand samples a second.
        assertEquals("RIFF", saved.readBytes().copyOf(4).toString(Charsets.US_ASCII))
        assertEquals(44L + 8_000 * 600, saved.length())
    }
}
