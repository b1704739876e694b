package com.fenridor.music.android

import app.AppServices
import app.devicephone.SessionState
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A second start in the same process, with consent and session stored as the app stores them: no
 * consent dialog, Home shows signed in, and Me opens the user's page without sign-in.
 */
@RunWith(RobolectricTestRunner::class)
class SecondStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun secondStartSkipsConsentAndSignIn() {
        driver.launch()
        driver.click(driver.app.getString(R.string.agree_and_continue))
        // The startup sign-in offer: signing in there instead of skipping it.
        driver.signInOnCodeScreen("13800000002")
        driver.await("signed in") { AppServices.authRepository.sessionState.value as? SessionState.Granted }
        driver.awaitTag("bottom_nav_me")
        driver.controller.pause().stop().destroy()

        driver.launch()
        driver.awaitTag("home_recommendation_pager")
        assertFalse(driver.app.getString(R.string.agree_and_continue) in driver.texts())
        assertFalse("auth_phone_input" in driver.tags())
        driver.clickTag("bottom_nav_me")
        driver.awaitText("User0002")
    }
}
