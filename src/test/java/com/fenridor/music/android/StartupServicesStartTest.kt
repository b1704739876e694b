package com.fenridor.music.android

import android.content.Context
import app.log.TLogInitHelper
import app.network3.DeveloperToolsNetworkLog
import app.storage.PreferenceStore
import com.alibaba.motu.crashreporter.MotuCrashReporter
import com.ut.device.UTDevice
import com.ut.mini.UTAnalytics
import java.net.URLDecoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * What one start sets up around the screens: before consent no device identifier is read and no
 * reporting SDK runs (J76); after it the page shown and the button tapped reach the UT stand-in
 * (J72), the remote log is started and the app's logs go to logcat (J74), API calls carry the
 * tenant headers, the utdid and the debug headers of the endpoint setting (J75, J77), and the
 * network inspector records each call (J77).
 */
@RunWith(RobolectricTestRunner::class)
class StartupServicesStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    /** The UT hits whose (twice encoded) message names [event]. */
    private fun hits(event: String) = UTAnalytics.getInstance().sentHits.filter { hit ->
        val message = URLDecoder.decode(URLDecoder.decode(hit["gokey"].orEmpty(), "UTF-8"), "UTF-8")
        "p1=$event&" in message
    }

    @Test
    fun consentStartsTheServicesAndCallsCarryTheirHeaders() {
        PreferenceStore(driver.app).preferences("happyshrimp.debug", enableEncryption = true)
            .putString("debug.endpoint.customHeaders", """{"X-Debug-Case":"startup-21"}""")
        driver.launch()
        driver.awaitText(driver.app.getString(R.string.agree_and_continue))
        val utdidStore = driver.app.getSharedPreferences("utdid_standin", Context.MODE_PRIVATE)
        assertFalse("no device id is read before consent", utdidStore.contains("utdid"))
        assertTrue(UTAnalytics.getInstance().sentHits.isEmpty())
        assertFalse(UTAnalytics.getInstance().isInit)
        assertFalse(TLogInitHelper.isStarted)
        assertNull("the crash reporter is not enabled", MotuCrashReporter.getInstance().crashDir)

        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.clickTag("auth_skip")
        driver.awaitTag("home_recommendation_pager")
        val feed = driver.await("feed call") { driver.server.requests.firstOrNull { it.startsWith("GET /api/v1/feed/sections/HOME") } }

        // J76: the identifiers come from the stand-ins once consent is given; reads of device
        // properties are reported to the privacy-compliance page.
        val utdid = UTDevice.getUtdid(driver.app)
        assertEquals(utdid, utdidStore.getString("utdid", null))
        assertTrue(UTAnalytics.getInstance().sentHits.any { it["page"] == "Page_PrivacyCompliance" && "android.os.Build.BRAND" in it["privacyInfo"].orEmpty() })

        // J72: the sign-in page shown at start and its "skip" tap.
        assertTrue(hits("page_view").any { it["page"] == "Login" })
        val skip = driver.await("skip hit") { hits("login_action").firstOrNull() }
        assertEquals("Login", skip["page"])
        assertTrue(URLDecoder.decode(skip["gokey"], "UTF-8"), "c1%3Dskip" in URLDecoder.decode(skip["gokey"], "UTF-8"))

        // J74: the remote log is started with the device id, and the app's logs go to logcat.
        assertEquals(utdid, TLogInitHelper.config?.utdid)
        assertTrue(ShadowLog.getLogsForTag("HappyShrimpApp").any { it.msg == "TLog initialized, testing log write" })

        // J75, J77: the call reached the stand-in with the client's headers and the debug headers
        // of the endpoint setting; SecurityGuard (refusing stand-in) adds no signature.
        val headers = driver.server.headersOf(feed)
        assertEquals("shrimp_cn", headers["X-Tenant-Id"])
        assertEquals("zh-CN", headers["Accept-Language"])
        assertEquals(utdid, headers["X-utdid"])
        assertEquals("startup-21", headers["X-Debug-Case"])
        assertFalse(headers.containsKey("x-sign"))

        // J77: the network inspector holds the call with its method, URL and status.
        val entry = driver.await("inspector entry") {
            DeveloperToolsNetworkLog.entries().firstOrNull { "/api/v1/feed/sections/HOME" in it.url && it.result != null }
        }
        assertEquals("GET", entry.method)
        assertTrue(entry.url, entry.url.startsWith(driver.server.baseUrl))
        assertEquals(200, entry.result!!.statusCode)
    }
}
