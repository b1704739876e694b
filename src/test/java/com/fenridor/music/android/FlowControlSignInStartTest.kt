package com.fenridor.music.android

import android.content.Context
import app.AppServices
import com.alibaba.wireless.security.open.SecurityGuardManager
import com.alibaba.wireless.security.open.middletier.fc.FCAction
import com.alibaba.wireless.security.open.middletier.fc.IFCActionCallback
import com.alibaba.wireless.security.open.middletier.fc.IFCComponent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A guest's call that flow control refuses until the user signs in (J75, with the request gate
 * behind J77's mock-rule match): the call waits at the app's gate, and once the user signs in it
 * is sent again with the account's token. The flow-control component is given to the SecurityGuard
 * stand-in by this test.
 */
@RunWith(RobolectricTestRunner::class)
class FlowControlSignInStartTest {
    private val driver = StartDriver()

    /** Answers the server's bx-sleep refusal with "sign in, then retry". */
    private val flowControl = object : IFCComponent {
        override fun setUp(context: Context, params: HashMap<String, Any>) = Unit

        override fun needFCProcessOrNot(
            type: Int, headers: HashMap<String, ArrayList<String>>, headerType: IFCComponent.ResponseHeaderType,
        ) = headers.containsKey("bx-sleep")

        override fun processFCContent(
            type: Int, headers: HashMap<String, ArrayList<String>>, callback: IFCActionCallback,
            headerType: IFCComponent.ResponseHeaderType,
        ) = callback.onAction(1L, FCAction.FCMainAction.RETRY, FCAction.FCSubAction.LOGIN.value, hashMapOf())

        override fun getFCPluginVersion() = "fc-21"
    }

    @After
    fun tearDown() = driver.close()

    @Test
    fun aCallRefusedUntilSignInIsSentAgainAfterIt() {
        SecurityGuardManager.provide(IFCComponent::class.java, flowControl)
        driver.server.addSong("Quiet Harbour", "Ada Lane")
        driver.server.refuseNext("GET /api/v1/feed/recommendations", 1_000)
        driver.startAsGuest()
        driver.await("the call held at the gate") { AppServices.flagListener.state.value }
        driver.idle(1_000)
        assertFalse("Quiet Harbour" in driver.texts())

        driver.clickTag("bottom_nav_me")
        driver.signInOnCodeScreen("13800000075")
        driver.await("the gate released") { if (AppServices.flagListener.state.value == null) true else null }
        driver.clickTag("bottom_nav_square")
        driver.awaitText("Quiet Harbour")
        // The refused call and its retry: the shell (and its one load of the feed's recommendations) stays through sign-in.
        assertEquals(2, driver.server.requests.count { it == "GET /api/v1/feed/recommendations" })
        assertTrue(driver.server.headersOf("GET /api/v1/feed/recommendations")["Authorization"].orEmpty().startsWith("Bearer "))
        assertNull(AppServices.flagListener.state.value)
    }
}
