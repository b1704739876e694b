/*
 * Seeds two generations for one phone number, one private and one published. It opens the
 * notifications page through a link and signs in. From the private song's message it renames and
 * then deletes that song. From the published song's message it unpublishes it. Each step is
 * checked against the server's titles or published flags. The creation-result screen is reached
 * from the messages list each time, and its "more" sheet holds the rename, delete and unpublish
 * actions.
 */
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
 * A finished song's message opens its creation result, whose "more" sheet renames and deletes a
 * private work and unpublishes a published one; the stand-in keeps each change (J47).
 */
@RunWith(RobolectricTestRunner::class)
class ManageWorksStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun renameDeleteAndUnpublishFromTheCreationResult() {
        val phone = "13800000047"
        // Each generation yields two songs, whose ids are read below as "$id-song-1" and
        // "$id-song-2". Their titles come from the prompt: "rain over the old harbour" gives "Rain
        // over the old" and "Rain over the old 2".
        val private = driver.server.addGeneration(phone, "rain over the old harbour")
        val published = driver.server.addGeneration(phone, "lanterns on a winter street", published = true)
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://page?target=notifications")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.signInOnCodeScreen(phone)
        driver.awaitText("Lanterns on a winter")

        // The older message (listed last) is the private song's: rename, then delete it.
        driver.clickTag("notification_view_details")
        assertTrue("Rain over the old" in driver.textsIn(driver.awaitTag("creation_result_title")))
        driver.clickTag("creation_result_more")
        driver.clickTag("creation_result_more_rename")
        driver.typeTag("creation_result_rename_field", "Harbour Rain")
        driver.clickTag("creation_result_rename_done")
        // The server's titles are polled because the rename reaches them after the tap; the toast
        // and the new title are checked after that.
        driver.await("renamed on the server") { driver.server.songTitles(phone).takeIf { "Harbour Rain" in it } }
        driver.awaitText(driver.app.getString(R.string.rename_success_toast))
        assertTrue("Harbour Rain" in driver.textsIn(driver.awaitTag("creation_result_title")))

        driver.clickTag("creation_result_more")
        driver.clickTag("creation_result_more_delete")
        driver.awaitText(driver.app.getString(R.string.profile_delete_success))
        // The private generation's first song was renamed and then deleted, so only its second
        // song remains, with the published pair after it.
        assertEquals(listOf("Rain over the old 2", "Lanterns on a winter", "Lanterns on a winter 2"), driver.server.songTitles(phone))

        // The published song's message: unpublish.
        driver.clickTag("creation_result_back")
        // Both messages must be listed again before one is opened; the first in the list is the
        // newer, published generation's message.
        val details = driver.await("both details") { driver.tagged("notification_view_details").takeIf { it.size == 2 } }
        // The click is sent through the node's OnClick semantics action rather than through a tap
        // on a tag, since two nodes carry the same tag.
        details.first().config[SemanticsActions.OnClick].action!!.invoke()
        driver.await("its creation result") { driver.textsIn(driver.awaitTag("creation_result_title")).takeIf { "Lanterns on a winter" in it } }
        driver.clickTag("creation_result_more")
        driver.clickTag("creation_result_more_unpublish")
        driver.awaitText(driver.app.getString(R.string.profile_remove_success))
        // Only the published generation's first song is unpublished. Its second song stays
        // published, and the private second song was never published.
        assertEquals(false, driver.server.isPublished("$published-song-1"))
        assertEquals(true, driver.server.isPublished("$published-song-2"))
        assertEquals(false, driver.server.isPublished("$private-song-2"))
    }
}
