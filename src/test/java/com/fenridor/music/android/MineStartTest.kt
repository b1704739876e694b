package com.fenridor.music.android

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Mine shows the signed-in user's nickname and their works (J45). */
@RunWith(RobolectricTestRunner::class)
class MineStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun mineShowsNicknameAndWorks() {
        val works = listOf(driver.server.addWork("13800000045", "Quiet Tide"), driver.server.addWork("13800000045", "Paper Lantern"))
        driver.startAsGuest()
        driver.clickTag("bottom_nav_me")
        driver.signInOnCodeScreen("13800000045")
        driver.awaitText("User0045")
        // Each work is a cell of the Works tab, with its title.
        driver.awaitText("Quiet Tide")
        driver.awaitText("Paper Lantern")
        works.forEach { driver.awaitTag("mine_cell_$it") }
        // Closing Create entered from Mine comes back to Mine through its entry, which reloads the profile.
        val profileLoads = { driver.server.requests.count { it == "GET /api/v1/user/profile" } }
        val loadsBefore = profileLoads()
        driver.clickTag("bottom_nav_create")
        driver.awaitTag("create_entry_prompt")
        driver.activity.onBackPressedDispatcher.onBackPressed()
        driver.await("profile reloaded") { if (profileLoads() > loadsBefore) true else null }
        driver.awaitText("User0045")
    }
}
