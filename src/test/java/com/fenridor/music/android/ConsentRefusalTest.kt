package com.fenridor.music.android

import app.device2.ConsentStore
import com.ut.mini.UTAnalytics
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Refusing consent at the start closes the task and starts none of the post-consent SDKs. */
@RunWith(RobolectricTestRunner::class)
class ConsentRefusalTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun refusingConsentClosesTheTaskAndStartsNothing() {
        driver.launch()
        // The first refusal shows the exit notice; refusing again there closes the task.
        driver.clickTag("privacy_disagree")
        driver.clickTag("privacy_exit")
        driver.idle(1_000)
        assertTrue(driver.activity.isFinishing)
        assertFalse(ConsentStore.isConsented())
        assertFalse(driver.app.postConsentReadyState.value)
        assertFalse(UTAnalytics.getInstance().isInit())
    }
}
