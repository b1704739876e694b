package com.fenridor.music.android

import android.content.ClipboardManager
import com.taobao.orange.OrangeConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The member contact screen (J56): the membership centre's contact action opens it with the group
 * link from remote config; join copies the link and says so, and back returns to the centre.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MembershipContactStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun contactShowsTheGroupAndJoinCopiesItsLink() {
        val group = "https://groups.example/members-56"
        OrangeConfig.getInstance().setConfig("happyMusicAndroid", "membership_contact_group_url", group)
        driver.openMembershipCentre("13800000056").becomeMember()
        driver.clickTag("membership_contact")
        driver.awaitTag("membership_contact_screen")
        driver.awaitText(driver.app.getString(R.string.membership_contact_title))
        driver.clickTag("membership_contact_join")
        driver.awaitText(driver.app.getString(R.string.group_link_copied))
        driver.screenshot("membership-contact")
        val clipboard = driver.app.getSystemService(ClipboardManager::class.java)!!
        assertEquals(group, clipboard.primaryClip!!.getItemAt(0).text.toString())
        driver.clickTag("membership_contact_back")
        driver.awaitTag("membership_identity_card")
        assertFalse("membership_contact_screen" in driver.tags())
    }
}
