/*
 * Runs the app against the driver's test server: a song gets three comments, two of them by one
 * author, its comment sheet is opened from a launch link after consent and sign-in, and the first
 * comment row is long-pressed to report it as spam and block its author. The checks then require
 * the success message, every text naming that author gone from the sheet, the other author's
 * comment still shown, and one report on the server.
 */
package com.fenridor.music.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Blocking a comment's author from the report sheet (J43): their comments leave the sheet, others stay, and a report is filed. */
@RunWith(RobolectricTestRunner::class)
class BlockUserStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun blockedAuthorsCommentsAreHidden() {
        val song = driver.server.addSong("Harbour Morning", "Ben Ross")
        driver.server.addComment(song, "Ada Lane", "Lovely opening")
        driver.server.addComment(song, "Cy Park", "Buy followers here")
        // Added third; the final check expects the report to name c-3, so this newest comment must
        // be the first row the sheet lists.
        driver.server.addComment(song, "Cy Park", "Cheap plays, message me")
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://page?target=comment&id=$song")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.signInOnCodeScreen("13800000043")
        // Waiting for this text makes sure the list has loaded before a row is picked.
        driver.awaitText("Cheap plays, message me")
        driver.nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == "community_comment_row" }
            .config[SemanticsActions.OnLongClick].action!!.invoke()
        // The action sheet slides up before its rows take taps.
        driver.idle(1000)
        driver.clickTag("community_comment_report")
        driver.clickTag("community_report_reason_SPAM")
        driver.clickTag("community_block_user")
        driver.awaitText(driver.app.getString(R.string.comment_report_succeeded_message))
        // The await block returns null to keep polling and true to stop once no shown text
        // contains the author's name.
        driver.await("blocked comments gone") { if (driver.texts().none { "Cy Park" in it }) true else null }
        assertTrue("Lovely opening" in driver.texts())
        // single() fails on zero or several reports, so blocking must not file a second report
        // besides the spam one.
        assertTrue(driver.server.reports().single().startsWith("comment:c-3 by "))
    }
}
