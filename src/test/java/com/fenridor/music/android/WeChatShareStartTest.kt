package com.fenridor.music.android

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import app.AppServices
import com.taobao.orange.OrangeConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A WeChat package the WeChat SDK does not accept (it registers only with the signed WeChat app):
 * the sheet offers WeChat, the SDK refuses, and the share is handed to WeChat as text with the
 * server's link; the music card's signature is never asked for, even with its remote flags on
 * (J57 WeChat channel; J58 needs the signed WeChat app).
 */
@RunWith(RobolectricTestRunner::class)
class WeChatShareStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun unverifiedWeChatGetsTheLinkAsText() {
        shadowOf(driver.app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm"; enabled = true }
        })
        OrangeConfig.getInstance().setConfigs("happyMusicAndroid", mapOf(
            "enable_wechat_music_player_card" to "true",
            "enable_wechat_share_signature" to "true",
        ))
        val song = driver.server.addSong("Harbour Morning", "Ben Ross")
        driver.startSignedIn("13800000058")
        val player = AppServices.instance.playbackController.queueState
        driver.await("playback") { player.value.currentTrack?.takeIf { it.trackId == song && player.value.isPlaying } }
        driver.clickTag("player_mini_bar_open")
        driver.clickTag("recommendation_share")
        driver.clickTag("share_channel_weixin")
        val sent = driver.await("share to WeChat") { shadowOf(driver.app).nextStartedActivity }
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("com.tencent.mm", sent.`package`)
        val text = sent.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.endsWith("/share/song/$song?shareId=share-1"))
        assertEquals(1, driver.server.shareChannels(song).size)
        assertFalse(driver.server.requests.toString(), driver.server.requests.any { it.endsWith("/wechat-signature") })
    }
}
