package com.fenridor.music.android

import android.content.Intent
import app.AppServices
import com.fenridor.music.android.infra.push.AgooManufacturerClickActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A tap on a phone-maker channel's notification opens the click activity with the Agoo message
 * (J05): before consent it opens the app plainly; after consent, once ACCS is ready, it opens the
 * app at the message's link.
 */
@RunWith(RobolectricTestRunner::class)
class ManufacturerPushClickStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    /** The click activity as the maker channel starts it; returns the intent it opens the app with. */
    private fun tapMakerNotification(id: String, body: String): Intent {
        val tap = Intent(driver.app, AgooManufacturerClickActivity::class.java).putExtra("id", id).putExtra("body", body)
        val click = Robolectric.buildActivity(AgooManufacturerClickActivity::class.java, tap).create().get()
        val open = driver.await("app opened") { shadowOf(driver.app).nextStartedActivity }
        assertEquals(LaunchEntryActivity::class.java.name, open.component?.className)
        assertTrue(click.isFinishing)
        return open
    }

    @Test
    fun makerNotificationOpensTheAppAtItsLinkOnceAccsIsReady() {
        val songs = mapOf(driver.server.addSong("Second Light", "Ada Lane") to "Second Light", driver.server.addSong("Harbour Morning", "Ben Ross") to "Harbour Morning")
        fun body(id: String) = """{"title":"New song","text":"Listen now","url":"happyshrimp://page?target=player&id=$id"}"""
        driver.launch()
        // Before consent the app opens without the message's link.
        assertNull(tapMakerNotification("v-1", body(songs.keys.first())).data)

        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.clickTag("auth_skip")
        val player = AppServices.instance.playbackController.queueState
        val playing = driver.await("playback") { player.value.currentTrack?.takeIf { player.value.isPlaying } }
        // The message links the song the home feed is not playing.
        val (linked, title) = songs.entries.first { it.key != playing.trackId }
        driver.controller.pause().stop()
        val open = tapMakerNotification("v-2", body(linked))
        driver.controller.restart()
        driver.openInRunningApp(open)
        driver.controller.resume()
        driver.await("linked song") { player.value.currentTrack?.takeIf { it.trackId == linked } }
        assertTrue(driver.textsIn(driver.awaitTag("player_mini_bar")).toString(), title in driver.textsIn(driver.awaitTag("player_mini_bar")))
    }
}
