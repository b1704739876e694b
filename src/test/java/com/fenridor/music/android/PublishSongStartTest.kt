package com.fenridor.music.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A private work's creation result publishes it through the publish form (its title prefilled from
 * the server's publish form): the stand-in keeps it public under the typed title, the share sheet
 * opens and the work shows as public; a public work's creation result offers no publish (J40).
 */
@RunWith(RobolectricTestRunner::class)
class PublishSongStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun publishAPrivateWorkAndNotAPublicOne() {
        val phone = "13800000040"
        val private = driver.server.addGeneration(phone, "rain over the old harbour")
        driver.server.addGeneration(phone, "lanterns on a winter street", published = true)
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://page?target=notifications")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.signInOnCodeScreen(phone)
        driver.awaitText("Lanterns on a winter")

        // The older message (listed last) is the private song's.
        driver.clickTag("notification_view_details")
        driver.clickTag("creation_result_publish")
        driver.await("the title prefilled") { driver.textsIn(driver.awaitTag("publish_form_title")).takeIf { "Rain over the old" in it } }
        driver.typeTag("publish_form_title", "Harbour Rain")
        driver.clickTag("publish_form_submit")
        driver.awaitTag("share_copy_link")
        assertTrue(driver.server.isPublished("$private-song-1"))
        assertEquals("Harbour Rain", driver.server.songTitles(phone).first())
        assertTrue(driver.tagged("publish_form").isEmpty())
        driver.clickTag("share_close")
        driver.awaitTag("creation_result_share")

        // The public song's creation result offers share, not publish.
        driver.clickTag("creation_result_back")
        val details = driver.await("both details") { driver.tagged("notification_view_details").takeIf { it.size == 2 } }
        details.first().config[SemanticsActions.OnClick].action!!.invoke()
        driver.await("its creation result") { driver.textsIn(driver.awaitTag("creation_result_title")).takeIf { "Lanterns on a winter" in it } }
        driver.awaitTag("creation_result_share")
        assertTrue(driver.tagged("creation_result_publish").isEmpty())
    }
}
