package com.fenridor.music.android

import android.content.Context
import com.alibaba.wireless.security.open.SecurityGuardManager
import com.alibaba.wireless.security.open.middletier.IUnifiedSecurityComponent
import com.alibaba.wireless.security.open.middletier.fc.FCAction
import com.alibaba.wireless.security.open.middletier.fc.IFCActionCallback
import com.alibaba.wireless.security.open.middletier.fc.IFCComponent
import com.ut.device.UTDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Request signing and flow control (J75) on a device with SecurityGuard's components (this test
 * gives them to the stand-in, which hands out none by itself): API calls carry the signature the
 * app asks the signing component for, and a call the server refuses with flow control is retried
 * as the flow-control component decides.
 */
@RunWith(RobolectricTestRunner::class)
class RequestSecurityStartTest {
    private val driver = StartDriver()

    /** What the app gave the signing component, one map a request. */
    private val signingInputs = java.util.Collections.synchronizedList(mutableListOf<Map<String, Any?>>())

    private val signing = object : IUnifiedSecurityComponent {
        override fun init(params: HashMap<String, Any>) = Unit

        override fun getSecurityFactors(params: HashMap<String, Any>): Map<String, String> {
            signingInputs += HashMap(params)
            return mapOf("x-sign" to sign(params), "x-sgext" to "sgext", "x-mini-wua" to "wua", "x-umt" to "umt")
        }
    }

    /** Acts on the server's bx-sleep refusal by asking for the call again. */
    private val flowControl = object : IFCComponent {
        override fun setUp(context: Context, params: HashMap<String, Any>) = Unit

        override fun needFCProcessOrNot(
            type: Int, headers: HashMap<String, ArrayList<String>>, headerType: IFCComponent.ResponseHeaderType,
        ) = headers.containsKey("bx-sleep")

        override fun processFCContent(
            type: Int, headers: HashMap<String, ArrayList<String>>, callback: IFCActionCallback,
            headerType: IFCComponent.ResponseHeaderType,
        ) = callback.onAction(1L, FCAction.FCMainAction.RETRY, FCAction.FCSubAction.FL.value, hashMapOf("bx-sleep" to headers["bx-sleep"]!!.first()))

        override fun getFCPluginVersion() = "fc-21"
    }

    private fun sign(params: Map<String, Any?>) = "sign-" + listOf(params["appkey"], params["api"], params["data"]).hashCode().toUInt().toString(16)

    @After
    fun tearDown() = driver.close()

    @Test
    fun callsAreSignedAndACallRefusedByFlowControlIsRetried() {
        SecurityGuardManager.provide(IUnifiedSecurityComponent::class.java, signing)
        SecurityGuardManager.provide(IFCComponent::class.java, flowControl)
        driver.server.addSong("Quiet Harbour", "Ada Lane")
        driver.server.refuseNext("GET /api/v1/feed/sections/HOME", 1_500)
        driver.startAsGuest()
        driver.awaitText("Quiet Harbour")

        // The refused call and its retry (the Feed page's songs come from the recommendations call, which may show first).
        val home = { driver.server.requests.count { it == "GET /api/v1/feed/sections/HOME" } }
        driver.await("the retry") { home().takeIf { it >= 2 } }
        assertEquals(2, home())
        val input = signingInputs.last { it["api"] == "/api/v1/feed/sections/HOME" }
        assertEquals("YOUR_APP_KEY", input["appkey"])
        assertEquals("a GET signs its path and query", "/api/v1/feed/sections/HOME?limit=20", input["data"])
        val headers = driver.server.headersOf("GET /api/v1/feed/sections/HOME")
        assertEquals(sign(input), headers["x-sign"])
        assertEquals("YOUR_APP_KEY", headers["x-appkey"])
        assertEquals("fc-21", headers["x-bx-version"])
        assertEquals(UTDevice.getUtdid(driver.app), headers["x-utdid"])
        assertTrue(headers["x-t"].orEmpty(), headers["x-t"].orEmpty().toLong() > 0)
    }
}
