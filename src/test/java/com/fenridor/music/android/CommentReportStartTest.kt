/*
 * Seeds a song with one comment by another user, opens its comment sheet from a launch link, signs
 * in and walks the report flow. That flow is long-press, report, spam reason, the extra detail
 * field, padded text and submit. The confirmation text must show, and the server must hold one
 * report joining the comment id, the reporter's account, the reason and the detail.
 */
package com.fenridor.music.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Reporting another user's comment from its long-press menu (J42): the reason and detail reach the stand-in and the app confirms. */
@RunWith(RobolectricTestRunner::class)
class CommentReportStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun reportedCommentIsStoredAndConfirmed() {
        val song = driver.server.addSong("Harbour Morning", "Ben Ross")
        val spam = driver.server.addComment(song, "Cy Park", "Buy followers here")
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://page?target=comment&id=$song")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.signInOnCodeScreen("13800000042")
        driver.awaitText("Buy followers here")
        // With one comment seeded, last() finds the only row; OnLongClick is invoked directly
        // instead of a touch gesture.
        driver.nodes().last { it.config.getOrNull(SemanticsProperties.TestTag) == "community_comment_row" }
            .config[SemanticsActions.OnLongClick].action!!.invoke()
        // The action sheet slides up before its rows take taps.
        driver.idle(1000)
        driver.clickTag("community_comment_report")
        driver.clickTag("community_report_reason_SPAM")
        driver.clickTag("community_comment_report_other")
        // The padding is deliberate: the expected report below carries the detail without it.
        driver.typeTag("community_report_detail", "  advert link  ")
        driver.clickTag("community_report_submit")
        driver.awaitText(driver.app.getString(R.string.comment_report_submitted_message))
        // Only the signed-in user has an account, so single() yields the reporter's id.
        val me = driver.server.accountIds().values.single()
        // The expected entry reads comment, id, "by", reporter, then reason and detail.
        assertEquals(listOf("comment:$spam by $me: SPAM | advert link"), driver.server.reports())
    }
}
