package com.fenridor.music.android

import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The membership centre (J50): reached from settings, it shows the plans the server lists with their prices. */
@RunWith(RobolectricTestRunner::class)
class MembershipCentreStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun settingsMembershipRowShowsTheListedPlansAndPrices() {
        driver.server.addPlan("std_month", "Standard monthly", "MEMBERSHIP", 1800, tier = "STANDARD")
        driver.server.addPlan("pro_month", "Professional monthly", "MEMBERSHIP", 3800, tier = "PRO")
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://page?target=settings")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.signInOnCodeScreen("13800000050")
        driver.clickTag("settings_membership_center")
        // One page a tier, each with its plan's price; the account is not a member.
        driver.awaitText("¥18")
        driver.awaitText("¥38")
        // The monthly price line: the plan's amount a month, not per credit.
        driver.awaitText("¥18.00/月")
        assertTrue(driver.tags().count { it == "membership_offer" } == 2)
        assertTrue("GET /api/v1/inAppPurchase/planList" in driver.server.requests)
    }
}
