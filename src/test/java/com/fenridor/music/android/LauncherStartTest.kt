package com.fenridor.music.android

import app.AppServices
import app.device2.ConsentStore
import app.devicephone.SessionState
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start, as a user meets it (`mvn -B -o test -Dtest=LauncherStartTest`): the
 * MAIN/LAUNCHER activity forwards to MainContentActivity, which shows the splash and the consent
 * dialog; after "agree" the guest shell shows its tabs and Home; Me sends the guest to sign-in, an
 * SMS code signs in and Me shows the user's page (its works tabs). Prints the texts of each screen and writes screenshots under target/screenshots/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LauncherStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    private fun show(screen: String) {
        println("LauncherStartTest [$screen]: ${driver.texts()}")
        driver.screenshot(screen)
    }

    @Test
    fun consentShellSignInAndMe() {
        driver.launch()
        val agree = driver.app.getString(R.string.agree_and_continue)
        driver.awaitText(agree)
        driver.idle(600) // the dialog fades in over 500 ms
        show("consent")
        assertTrue(driver.app.getString(R.string.privacy_consent_title) in driver.texts())
        assertFalse(ConsentStore.isConsented())

        driver.click(agree)
        assertTrue(ConsentStore.isConsented())
        // A guest is offered sign-in at start; "skip" leaves it for the guest shell.
        driver.clickTag("auth_skip")
        driver.awaitTag("bottom_nav_me")
        show("shell")
        val tabs = listOf(R.string.tab_home, R.string.tab_create, R.string.tab_me).map(driver.app::getString)
        assertTrue(driver.texts().containsAll(tabs))
        assertTrue("home_recommendation_pager" in driver.tags())

        driver.clickTag("bottom_nav_me")
        driver.awaitTag("auth_phone_input")
        show("sign-in")
        // The mainland market offers only the SMS code (Google and Apple are for the other markets).
        assertFalse(driver.texts().any { "Google" in it || "Apple" in it })
        driver.signInOnCodeScreen("13800000001")
        driver.await("signed in") { AppServices.authRepository.sessionState.value as? SessionState.Granted }
        // The sign-in asked for by Me returns to Me, with the user's page and name.
        driver.awaitText(driver.app.getString(R.string.mine_tab_published))
        driver.awaitText("User0001")
        show("me")
    }
}
