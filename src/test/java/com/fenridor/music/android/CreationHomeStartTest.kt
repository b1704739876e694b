package com.fenridor.music.android

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A guest tapping Create is sent to sign-in; once signed in, Create shows the creation home's templates (J31). */
@RunWith(RobolectricTestRunner::class)
class CreationHomeStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun createShowsTheCreationHomeTemplatesAfterSignIn() {
        driver.server.addTemplate("Summer Road", "a bright summer pop song about a road trip")
        driver.server.addTemplate("Night Rain", "a slow piano ballad about rain at night")
        driver.startAsGuest()
        driver.clickTag("bottom_nav_create")
        driver.signInOnCodeScreen("13800000031")
        driver.awaitText(driver.app.getString(R.string.tab_me))
        driver.clickTag("bottom_nav_create")
        // The first template card heads the pager.
        driver.awaitText("Summer Road")
        driver.awaitTag("create_entry_prompt")
        assertTrue("POST /api/v1/creation-home/enter" in driver.server.requests)
    }
}
