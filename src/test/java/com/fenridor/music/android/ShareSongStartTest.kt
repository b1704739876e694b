package com.fenridor.music.android

import android.content.ClipboardManager
import android.content.Intent
import app.AppServices
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The share sheet of the song playing (paused): with no WeChat, QQ or Weibo app on the host it offers "copy
 * link" and the system share; copying puts the link the stand-in made on the clipboard and records
 * the share; the system share starts a chooser with the link made for it (J57).
 */
@RunWith(RobolectricTestRunner::class)
class ShareSongStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun copyLinkAndSystemShareCarryTheServersLink() {
        driver.server.addSong("Second Light", "Ada Lane")
        driver.server.addSong("Harbour Morning", "Ben Ross")
        driver.startSignedIn("13800000057")
        val player = AppServices.instance.playbackController.queueState
        driver.await("playback") { player.value.currentTrack?.takeIf { player.value.isPlaying } }
        // Paused first: the host's audio output runs a tone through faster than real time, so the
        // player would move on to the next song between the two shares.
        driver.clickTag("player_mini_bar_toggle")
        val song = driver.await("pause") { player.value.currentTrack?.takeIf { !player.value.isPlaying } }.trackId
        driver.clickTag("player_mini_bar_open")
        driver.clickTag("recommendation_share")
        val sheet = driver.tags()
        assertTrue(sheet.toString(), "share_copy_link" in sheet && "share_more" in sheet)
        assertFalse(sheet.toString(), sheet.any { it.startsWith("share_channel_") })

        driver.clickTag("share_copy_link")
        driver.awaitText(driver.app.getString(R.string.link_copied))
        val clipboard = driver.app.getSystemService(ClipboardManager::class.java)!!
        val link = clipboard.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(link, link.startsWith("https://") && link.endsWith("/share/song/$song?shareId=share-1"))
        assertEquals(listOf("clipboard"), driver.server.shareChannels(song))

        driver.clickTag("recommendation_share")
        driver.clickTag("share_more")
        val chooser = driver.await("chooser") { shadowOf(driver.app).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // Each channel gets its own link from the server, not the one cached for the clipboard.
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains(link.replace("share-1", "share-2")))
        assertEquals(listOf("clipboard", "system"), driver.server.shareChannels(song))
    }
}
