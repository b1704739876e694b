package com.fenridor.music.android

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaSessionService
import com.fenridor.music.android.feature.player.music.MusicService
import org.robolectric.Robolectric
import androidx.test.core.app.ApplicationProvider
import app.AppServices
import app.device2.ConsentStore
import app.devicephone.SessionState
import com.taobao.orange.OrangeConfig
import hostkeystore.HostAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The program's Application as the manifest names it: nothing of the post-consent start-up runs
 * before the user consents; consent runs it, and a remote-config change then reaches ConsentStore's
 * cached URLs.
 */
@RunWith(RobolectricTestRunner::class)
class PostConsentStartupTest {
    private val app = ApplicationProvider.getApplicationContext<HappyShrimpApplication>()

    private fun awaitReady() {
        val deadline = System.currentTimeMillis() + 20_000
        while (!app.postConsentReadyState.value && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun consentStartsTheSdksAndRemoteConfigChangesReachTheCachedUrls() {
        HostAndroidKeyStore.install()
        // The host binds the player's MediaSessionService as Android would.
        val service = Robolectric.buildService(MusicService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MusicService::class.java),
            service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
        val remote = OrangeConfig.getInstance()
        remote.setConfig("happyMusicAndroid", "privacyUrl", "https://terms.example/privacy-1")
        shadowOf(Looper.getMainLooper()).idle()

        // Without consent the start-up does not run: remote config is not read.
        assertFalse(ConsentStore.allowsReporting())
        assertFalse(app.postConsentReadyState.value)
        assertNull(ConsentStore.getCachedUrl("privacyUrl"))

        ConsentStore.grantConsent()
        awaitReady()
        assertTrue(app.postConsentReadyState.value)
        // Sign-in and the player were set up by it (both throw before their initializer ran).
        assertEquals(SessionState.Denied, AppServices.authRepository.authStateFlow.value)
        AppServices.audioEngine
        assertEquals("https://terms.example/privacy-1", ConsentStore.getCachedUrl("privacyUrl"))

        remote.setConfig("happyMusicAndroid", "privacyUrl", "https://terms.example/privacy-2")
        assertEquals("https://terms.example/privacy-2", ConsentStore.getCachedUrl("privacyUrl"))
        // A blank value leaves the cached URL in place.
        remote.setConfig("happyMusicAndroid", "privacyUrl", " ")
        assertEquals("https://terms.example/privacy-2", ConsentStore.getCachedUrl("privacyUrl"))
    }
}
