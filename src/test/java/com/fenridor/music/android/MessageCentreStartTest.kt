package com.fenridor.music.android

import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The message centre from its link (J44): it lists the account's messages, unread until opened or all marked read. */
@RunWith(RobolectricTestRunner::class)
class MessageCentreStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    private fun unreadDots() = driver.tags().count { it == "notification_unread_dot" }

    @Test
    fun messagesListedAndMarkedRead() {
        driver.server.addMessage("13800000044", "Welcome aboard", "Your first song is waiting")
        driver.server.addMessage("13800000044", "Weekly picks", "Five new songs for you")
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://page?target=notifications")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.signInOnCodeScreen("13800000044")
        driver.awaitText("Welcome aboard")
        driver.awaitText("Weekly picks")
        driver.await("two unread") { unreadDots().takeIf { it == 2 } }

        driver.click("Weekly picks")
        driver.await("one unread") { unreadDots().takeIf { it == 1 } }
        driver.clickTag("messages_mark_all_read")
        driver.await("none unread") { unreadDots().takeIf { it == 0 } }
        driver.await("read on the server") { driver.server.requests.count { it == "POST /api/v1/messages/read" }.takeIf { it == 2 } }

        // Opened again in a new start, the inbox comes from the server with both read.
        driver.controller.pause().stop().destroy()
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://page?target=notifications")))
        driver.awaitText("Welcome aboard")
        driver.idle(500)
        assertEquals(0, unreadDots())
    }
}

/**
 * The message centre past its first page (J44, its own process): 27 messages, 20 a page; a finger
 * scrolling the list to its end brings the next page, down to the oldest message.
 */
@RunWith(RobolectricTestRunner::class)
class MessageCentrePagingStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun scrollingToTheEndShowsTheOldestMessage() {
        (1..27).forEach { driver.server.addMessage("13800000144", "Message $it", "Note $it") }
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://page?target=notifications")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.signInOnCodeScreen("13800000144")
        driver.awaitText("Message 27")
        var swipes = 0
        while ("Message 1" !in driver.texts() && swipes++ < 40) driver.swipe(0.5f, 0.8f, 0.5f, 0.3f)
        assertTrue(driver.texts().toString(), "Message 1" in driver.texts())
        assertEquals(2, driver.server.requests.count { it == "GET /api/v1/messages/inbox" })
    }
}
