package com.fenridor.music.android

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A member's dates and tier (J50, J54): the identity card renews on the subscription's end, settings'
 * membership row names the tier, and cancelling renewal from the card keeps the membership to that end.
 */
@RunWith(RobolectricTestRunner::class)
class MemberDatesStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun cardSettingsAndCancelShowTheSubscriptionsEnd() {
        // The stand-in's subscription runs 30 days from its payment.
        fun end() = SimpleDateFormat("yyyy.M.d", Locale.getDefault()).format(Date(System.currentTimeMillis() + 30L * 86_400_000L))
        val before = end()
        driver.openMembershipCentre("13800000154").becomeMember()
        val dates = setOf(before, end())
        val card = driver.textsIn(driver.awaitTag("membership_identity_card")).joinToString()
        assertTrue(card, dates.any { "$it 自动续费" in card })

        driver.clickTag("membership_back")
        val row = driver.textsIn(driver.awaitTag("settings_membership_center"))
        assertTrue(row.toString(), driver.app.getString(R.string.membership_tier_professional) in row)

        driver.clickTag("settings_membership_center")
        driver.clickTag("membership_cancel_subscription")
        driver.clickTag("subscription_cancel_confirm")
        driver.await("toast with the end") { dates.firstOrNull { driver.app.getString(R.string.membership_cancelled_until, it) in driver.texts() } }
    }
}
