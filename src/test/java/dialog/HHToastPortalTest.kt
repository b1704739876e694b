/*
 * Drives HHToastPortal on a Compose clock that only moves when told, to check toast timing. A
 * toast shown through the controller provided by LocalToastController stays visible within its
 * duration and is gone after it plus the exit animation. A second show replaces the first and
 * restarts the timer, while dismiss with an unrelated tag changes nothing.
 */
package dialog

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HHToastPortalTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun toastShownThroughTheLocalControllerAppearsInThePortalAndGoesAfterItsDuration() {
        lateinit var screenController: ToastController
        // With autoAdvance off, time passes only through advanceTimeBy, so the millisecond sums
        // below are exact.
        compose.mainClock.autoAdvance = false
        compose.setContent {
            // As the app shell does: one controller, provided to the screens, drawn by one portal.
            val controller = rememberHHToastController()
            CompositionLocalProvider(LocalToastController provides controller) {
                Box {
                    // Read through the composition local, as a screen would; the !! makes the test
                    // fail if no controller was provided.
                    screenController = LocalToastController.current!!
                    HHToastPortal(controller)
                }
            }
        }

        // runOnIdle calls show after composition has settled.
        compose.runOnIdle { screenController.show("Saved", durationMs = 1_000L) }
        compose.mainClock.advanceTimeBy(500L)
        compose.onNodeWithContentDescription("Saved").assertIsDisplayed()

        compose.mainClock.advanceTimeBy(300L)
        // 500 + 300 = 800 ms, still inside the 1,000 ms duration.
        compose.onNodeWithContentDescription("Saved").assertIsDisplayed()

        // The duration, then the exit animation, then the toast is dropped.
        compose.mainClock.advanceTimeBy(1_000L)
        // At 1,800 ms the toast is 800 ms past its duration, which must cover the exit animation.
        compose.onNodeWithContentDescription("Saved").assertDoesNotExist()
    }

    @Test
    fun aNewToastReplacesTheCurrentOneAndRestartsTheTimer() {
        lateinit var controller: ToastController
        compose.mainClock.autoAdvance = false
        compose.setContent {
            controller = rememberHHToastController()
            HHToastPortal(controller)
        }

        compose.runOnIdle { controller.show("First", durationMs = 1_000L) }
        compose.mainClock.advanceTimeBy(800L)
        compose.runOnIdle { controller.show("Second", durationMs = 1_000L) }
        compose.mainClock.advanceTimeBy(600L)
        compose.onNodeWithContentDescription("First").assertDoesNotExist()
        // Second was shown at 800 ms. At 1,400 ms First's own 1,000 ms is over, but Second is only
        // 600 ms in, so it must still show, proving the timer restarted.
        compose.onNodeWithContentDescription("Second").assertIsDisplayed()

        // dismiss with another toast's tag leaves the current one in place.
        compose.runOnIdle { controller.dismiss("other_tag") }
        // Second is now 900 ms into its 1,000 ms.
        compose.mainClock.advanceTimeBy(300L)
        compose.onNodeWithContentDescription("Second").assertIsDisplayed()
        compose.mainClock.advanceTimeBy(1_000L)
        // 1,900 ms after Second was shown: past its duration and the exit animation.
        compose.onNodeWithContentDescription("Second").assertDoesNotExist()
    }
}
