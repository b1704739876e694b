/*
 * Sets up crash reporting in a Robolectric app, crashes a worker thread and reads the one report
 * file written under the app's files directory. It checks that the report holds the exception, the
 * thread name, the breadcrumb, the last non-fatal, the channel and the user info.
 */
package app.crashreport

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.crash.CrashDelegateHolder
import app.crash.CrashReporter
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashReportingTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun uncaughtCrashIsWrittenWithTheAppsHeadersAndUser() {
        // Crash reporting replaces the process-wide default handler; restoring it in finally keeps
        // it out of later tests.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        try {
            CrashReporterInitializer.init(app, "key", "0.2.15", "mainland")
            CrashReporter.leaveBreadcrumb("opened player", "ui")
            CrashReporter.recordNonFatal(IllegalArgumentException("soft failure"))
            CrashDelegateHolder.delegate.setUserInfo("u42", " Nick ")

            // join returns after the uncaught handler has run on the worker, so the report exists
            // before it is read.
            val worker = Thread({ throw IllegalStateException("boom") }, "worker")
            worker.start()
            worker.join()

            // single fails the test if there is no report or more than one.
            val report = File(app.filesDir, "motu-crashes").listFiles()!!.single().readText()
            assertTrue(report, report.contains("IllegalStateException: boom"))
            assertTrue(report, report.contains("thread=worker"))
            assertTrue(report, report.contains("header.bc_ui_1=opened player"))
            assertTrue(report, report.contains("header.lastException=soft failure"))
            assertTrue(report, report.contains("header.appChannel=mainland"))
            assertTrue("the listener adds the current user", report.contains("extra.uid=u42"))
            // The newline right after Nick shows the surrounding spaces were trimmed.
            assertTrue("the nick is trimmed for Motu", report.contains("userNick=Nick\n"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}
