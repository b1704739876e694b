/*
 * Starts the push channel in a Robolectric app and checks two things: once the channel reports
 * ready, a device token has reached the push event handler, and a second initialize leaves that
 * token unchanged.
 */
package accs.init

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushRegistrationTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun boundChannelRegistersWithAgooAndHandsTheTokenToTheHandler() {
        AccsInitializer.initialize(app)

        assertTrue("the channel answered bound", runBlocking { AccsInitializer.awaitReady() })
        val token = PushEventHandler.deviceTokenFlow.value
        assertFalse("Agoo's device token reached the handler", token.isNullOrBlank())
        // A second start must not register again; the assertion below compares the token read
        // before this call with the one read after it.
        AccsInitializer.initialize(app)
        assertEquals("a second start does not register again", token, PushEventHandler.deviceTokenFlow.value)
    }
}
