package com.fenridor.music.android

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The web page's share button opens the share sheet for the page (the page gives no share data
 * here): copy link puts the page's URL on the clipboard, the system share starts a chooser with its
 * URL (J59).
 */
@RunWith(RobolectricTestRunner::class)
class WebShareStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun sharingAWebPageCopiesAndSendsItsLink() {
        val page = "https://www.app-cn.example/events/autumn"
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://web?url=${Uri.encode(page)}&title=Autumn")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.signInOnCodeScreen("13800000059")
        driver.webView()
        driver.clickTag("web_share")
        driver.clickTag("share_copy_link")
        driver.awaitText(driver.app.getString(R.string.web_link_copied))
        val clipboard = driver.app.getSystemService(ClipboardManager::class.java)!!
        assertEquals(page, clipboard.primaryClip!!.getItemAt(0).text.toString())

        driver.clickTag("web_share")
        driver.clickTag("share_more")
        val chooser = driver.await("chooser") { shadowOf(driver.app).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, page in text)
    }
}
