package com.fenridor.music.android

import android.content.Intent
import android.net.Uri
import app.download.SettingsItem
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings shows its sections and rows with the account, membership and version they name (J60). */
@RunWith(RobolectricTestRunner::class)
class SettingsStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun settingsListsItsRowsForTheSignedInAccount() {
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://page?target=settings")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.signInOnCodeScreen("13800000060")
        val list = driver.textsIn(driver.awaitTag("settings_list"))
        val rows = SettingsItem.entries.filter { it != SettingsItem.About }.map { driver.app.getString(it.titleRes()) }
        assertTrue(list.toString(), list.containsAll(rows))
        // The account row shows the number signed in, membership the free tier, about the version.
        assertTrue(list.toString(), "+8613800000060" in list && "V0.2.15-cn" in list)
        assertTrue(list.toString(), driver.app.getString(R.string.settings_section_account) in list)
    }
}
