package com.fenridor.music.android

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A web link opens the in-app web page: the URL is loaded, the title and share button show, and a
 * happyshrimp:// link the page follows opens in the app instead (J65).
 */
@RunWith(RobolectricTestRunner::class)
class WebPageStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun webLinkOpensThePageAndItsAppLinksOpenInTheApp() {
        val page = "https://www.app-cn.example/events/summer"
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://web?url=${Uri.encode(page)}&title=Summer")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.signInOnCodeScreen("13800000065")
        val web = driver.webView()
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        assertEquals(listOf("Summer"), driver.textsIn(driver.awaitTag("web_title")))
        driver.awaitTag("web_share")

        // The page follows an app link: the web view hands it to the app, which opens settings.
        val link = Uri.parse("happyshrimp://page?target=settings")
        val overridden = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = link
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertTrue(overridden)
        driver.awaitTag("settings_list")
    }
}
