package com.fenridor.music.android

import apistub.ApiStubServer
import app.AppServices
import app.devicephone.SessionState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An access token the server no longer takes is refreshed on the next call, without a new sign-in (J18). */
@RunWith(RobolectricTestRunner::class)
class TokenRefreshStartTest {
    private var serverNow = System.currentTimeMillis()
    private val driver = StartDriver(ApiStubServer(clock = { serverNow }))

    @After
    fun tearDown() = driver.close()

    @Test
    fun expiredTokenIsRefreshedOnTheNextCall() {
        driver.startSignedIn("13800000014")
        driver.await("signed in") { AppServices.authRepository.sessionState.value as? SessionState.Granted }
        // Two hours later on the server: the access token has expired.
        serverNow += driver.server.accessTokenLifetimeSeconds * 2_000L
        driver.clickTag("bottom_nav_me")
        driver.awaitText("User0014")
        assertTrue("POST /api/v1/auth/token/refresh" in driver.server.requests)
        assertEquals(1, driver.server.requests.count { it == "POST /api/v1/auth/sms/login" })
    }
}
