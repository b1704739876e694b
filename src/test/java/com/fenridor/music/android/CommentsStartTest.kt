package com.fenridor.music.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A song's comment sheet from its link (J41): it lists the song's comments with their replies; a new comment shows at
 * the top, a reply under its comment, a like counts, and deleting one's own comment removes it.
 */
@RunWith(RobolectricTestRunner::class)
class CommentsStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    private fun subtree(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::subtree)

    private fun texts(n: SemanticsNode) = subtree(n).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }

    /** The comment row showing [text] (the innermost, so a reply's own row). */
    private fun row(text: String): SemanticsNode = driver.await("row \"$text\"") {
        driver.nodes().lastOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == "community_comment_row" && text in texts(it) }
    }

    private fun tap(row: SemanticsNode, tag: String) {
        subtree(row).first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }.config[SemanticsActions.OnClick].action!!.invoke()
        driver.idle(200)
    }

    @Test
    fun commentsListPostReplyLikeAndDelete() {
        val song = driver.server.addSong("Harbour Morning", "Ben Ross")
        val first = driver.server.addComment(song, "Ada Lane", "Lovely opening")
        driver.server.addComment(song, "Cy Park", "Great chorus")
        driver.server.addComment(song, "Cy Park", "Agreed", replyTo = first)
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://page?target=comment&id=$song")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.signInOnCodeScreen("13800000041")
        driver.awaitText("Lovely opening")
        driver.awaitText("Great chorus")
        driver.awaitText("Agreed")

        driver.typeTag("community_comments_input", "My first words")
        driver.clickTag("community_comments_send")
        // The posted comment's row (the input shows the words until it is cleared).
        row("My first words")
        val shown = driver.texts()
        assertTrue(shown.indexOf("My first words") < shown.indexOf("Great chorus"))

        tap(row("Great chorus"), "community_comment_like")
        driver.await("like counted") { texts(row("Great chorus")).takeIf { "1" in it } }

        tap(row("Great chorus"), "community_comment_reply")
        driver.typeTag("community_comments_input", "Thanks Cy")
        driver.clickTag("community_comments_send")
        driver.awaitText("Thanks Cy")

        row("My first words").config[SemanticsActions.OnLongClick].action!!.invoke()
        driver.clickTag("community_comment_delete")
        driver.click(driver.app.getString(R.string.confirm_dialog_confirm))
        driver.await("own comment deleted") { if (driver.texts().none { it == "My first words" }) true else null }
        assertTrue("DELETE /api/v1/community/comments/c-4" in driver.server.requests)
    }
}
