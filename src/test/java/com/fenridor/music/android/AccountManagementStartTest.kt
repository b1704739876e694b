package com.fenridor.music.android

import android.content.Intent
import android.net.Uri
import app.AppServices
import app.devicephone.SessionState
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Deactivation from account management (J20), reactivation at the next sign-in (J19), back on a page over settings (J14). */
@RunWith(RobolectricTestRunner::class)
class AccountManagementStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun deactivateThenSignInAgainOffersReactivation() {
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://page?target=settings")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.signInOnCodeScreen("13800000013")
        driver.clickTag("settings_account_management")
        // Back closes the page on top first (J14): account management goes, settings stays.
        driver.awaitTag("settings_account_management_screen")
        driver.activity.onBackPressedDispatcher.onBackPressed()
        driver.await("account management closed") { if ("settings_account_management_screen" !in driver.tags()) true else null }
        driver.awaitTag("settings_list")
        driver.clickTag("settings_account_management")
        driver.clickTag("settings_account_management_deactivate")
        driver.clickTag("settings_account_management_deactivate_confirm")
        driver.await("signed out") { AppServices.authRepository.sessionState.value.takeIf { it !is SessionState.Granted } }
        // Signing in again offers to undo the deletion, with the days left; accepting signs in.
        driver.clickTag("bottom_nav_me")
        driver.signInOnCodeScreen("13800000013")
        driver.awaitText(driver.app.getString(R.string.reactivate_message, 15))
        driver.click(driver.app.getString(R.string.reactivate_confirm))
        driver.await("signed in") { AppServices.authRepository.sessionState.value as? SessionState.Granted }
        assertTrue("POST /api/v1/user/reactivate" in driver.server.requests)
    }
}
