package safeguard

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.analytics.AnalyticsInitializer
import com.ut.mini.UTAnalytics
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SafeguardRecoveryFlowTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun repeatedCrashesTripRecoveryAndItsReportReachesAnalytics() {
        // Three crashes recorded by earlier boots, with the safeguard switched on by Orange.
        val prefs = app.getSharedPreferences("hh_safeguard", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("enable_safeguard", true).putInt("crash_count", 3).commit()
        val cached = File(app.cacheDir, "stale.bin").apply { writeText("x") }
        val kept = File(app.filesDir, "library.json").apply { writeText("{}") }
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        try {
            // The order HappyShrimpApplication uses: safeguard first, analytics later, then the flush.
            SafeguardIntegration.install(app)
            assertTrue(SafeguardIntegration.isInstalled)
            assertFalse("level 1 clears the cache", cached.exists())
            assertTrue("level 1 keeps the files", kept.exists())
            assertTrue(prefs.getString("last_recovery", null)!!.contains("level=LEVEL_1 crashCount=3"))

            AnalyticsInitializer.init(app, "key", "secret", "0.2.15", "mainland", "tnet.example", "https.example", false)
            SafeguardIntegration.flushPendingReports()
            val hit = UTAnalytics.getInstance().sentHits.last { it["event"] == "safeguard_recovery_executed" }
            assertEquals("safeguard", hit["page"])
            assertEquals("LEVEL_1", hit["level"])
            assertEquals("3", hit["crash_count"])
            assertEquals("the queue is emptied", null, prefs.getString("pending_reports", null))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}
