/*
 * Drives the ConsentStore singleton, set up with init(context), against Robolectric's real
 * SharedPreferences. Callbacks queued by runWhenConsented wait for grantConsent and run once, and
 * cached URLs are still found after a second init.
 */
package app.device2

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsentStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun postConsentWorkWaitsForConsentAndRunsOnce() {
        ConsentStore.init(context)
        assertFalse(ConsentStore.allowsReporting())
        var runs = 0
        // Before consent the callback is held, not run.
        ConsentStore.runWhenConsented { runs++ }
        assertEquals("nothing runs before consent", 0, runs)

        ConsentStore.grantConsent()
        assertEquals(1, runs)
        assertTrue(ConsentStore.isConsented())
        ConsentStore.grantConsent()
        assertEquals("a second grant does not run the queue again", 1, runs)

        ConsentStore.runWhenConsented { runs++ }
        assertEquals("after consent a callback runs at once", 2, runs)
        // Reads the flag straight from the hh_privacy preferences rather than through
        // ConsentStore, so the grant is shown to be written out, not only kept in memory.
        assertTrue(
            "consent is stored in the real preferences",
            context.getSharedPreferences("hh_privacy", Context.MODE_PRIVATE).getBoolean("consented", false),
        )
    }

    @Test
    fun cachedUrlsRoundTripThroughPreferences() {
        ConsentStore.init(context)
        assertNull(ConsentStore.getCachedUrl("privacy"))
        ConsentStore.cacheUrl("privacy", "https://app-cn.example/privacy")
        // A second init stands in for a fresh start; the URL must still be found after it.
        ConsentStore.init(context)
        assertEquals("https://app-cn.example/privacy", ConsentStore.getCachedUrl("privacy"))
    }
}
