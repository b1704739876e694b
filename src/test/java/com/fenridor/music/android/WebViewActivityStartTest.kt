package com.fenridor.music.android

import app.privacy.WebPageRequest
import com.fenridor.music.android.app.web.WebViewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The stand-alone web page activity, started as its launch() starts it (it has no caller in the
 * first commit), loads a page the API stand-in serves and shows its title and share button (J04).
 */
@RunWith(RobolectricTestRunner::class)
class WebViewActivityStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun launchedWebPageShowsItsTitleAndShareButton() {
        val page = driver.server.addFile("pages/winter.html", "<html><body>Winter songs</body></html>".toByteArray(), "text/html")
        driver.startAsGuest()
        assertTrue(WebViewActivity.launch(driver.activity, WebPageRequest(page, "Winter songs", true, 0, true)))
        driver.controller.pause()
        driver.show(WebViewActivity::class.java, shadowOf(driver.app).nextStartedActivity)
        assertEquals(page, shadowOf(driver.webView()).lastLoadedUrl)
        assertEquals(listOf("Winter songs"), driver.textsIn(driver.awaitTag("web_title")))
        driver.awaitTag("web_share")
    }
}
