package com.fenridor.music.android

import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Editing the nickname from the profile editor's link (J46): an empty or unchanged nickname is refused by the
 * app's own check and sends nothing; a new one is saved and shows on Mine.
 */
@RunWith(RobolectricTestRunner::class)
class EditProfileStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun newNicknameShowsOnMine() {
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://page?target=editprofile")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.signInOnCodeScreen("13800000046")
        driver.typeTag("edit_profile_nickname", "   ")
        driver.clickTag("edit_profile_save")
        driver.awaitText(driver.app.getString(R.string.edit_profile_nickname_empty))
        driver.typeTag("edit_profile_nickname", "User0046")
        driver.clickTag("edit_profile_save")
        driver.idle(500)
        assertFalse("PATCH /api/v1/user/profile" in driver.server.requests)

        driver.typeTag("edit_profile_nickname", " Marin Vale ")
        driver.clickTag("edit_profile_save")
        driver.awaitText(driver.app.getString(R.string.settings_saved))
        // The editor closes onto Mine, which shows the saved (trimmed) nickname.
        driver.await("editor closed") { if ("edit_profile_screen" !in driver.tags()) true else null }
        driver.awaitText("Marin Vale")
        driver.awaitTag("mine_profile_section")
    }
}
