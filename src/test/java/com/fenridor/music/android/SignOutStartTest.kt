package com.fenridor.music.android

import android.content.Intent
import android.net.Uri
import app.AppServices
import app.devicephone.SessionState
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Logging out in settings returns to the guest shell, whose Me asks for sign-in again (J20, J18, J11, J12). */
@RunWith(RobolectricTestRunner::class)
class SignOutStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun logoutReturnsToTheGuestShell() {
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://page?target=settings")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.signInOnCodeScreen("13800000015")
        driver.clickTag("settings_log_out")
        driver.await("signed out") { AppServices.authRepository.sessionState.value.takeIf { it !is SessionState.Granted } }
        // A guest again: the new guest shell offers sign-in at start, as a first start does; past
        // its "skip", Me asks for sign-in.
        driver.clickTag("auth_skip")
        driver.clickTag("bottom_nav_me")
        driver.awaitTag("auth_phone_input")
        // Signing in as another account returns to Me, with that account's page.
        driver.signInOnCodeScreen("13800000016")
        driver.awaitText(driver.app.getString(R.string.mine_tab_published))
        driver.awaitText("User0016")
    }
}
