package com.fenridor.music.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alibaba.motu.crashreporter.MotuCrashReporter
import com.ut.mini.UTAnalytics
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A start after three crashed starts (J71): the safeguard, switched on by remote config on an
 * earlier start, takes its level 1 recovery (the caches go) and reports it once consent starts
 * analytics; a crash thrown on the main thread in this start's boot window is written by the crash
 * reporter and counted again.
 */
@RunWith(RobolectricTestRunner::class)
class CrashLoopStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun aStartInACrashLoopRecoversAndCountsTheNextCrash() {
        // What earlier starts left: the safeguard's settings as synced from remote config, three
        // crashes counted in their boot windows, and a cache.
        val safeguard = driver.app.getSharedPreferences("hh_safeguard", Context.MODE_PRIVATE)
        safeguard.edit().putBoolean("enable_safeguard", true).putLong("safeguard_boot_window_millis", 120_000L)
            .putInt("crash_count", 3).commit()
        val cached = File(driver.app.cacheDir, "feed-page.bin").apply { writeText("stale") }
        // The process starts again: Android runs the Application's onCreate with that state.
        driver.app.onCreate()
        assertFalse("level 1 clears the caches", cached.exists())
        assertTrue(safeguard.getString("last_recovery", null)!!.contains("level=LEVEL_1 crashCount=3"))

        driver.startAsGuest()
        driver.awaitTag("home_recommendation_pager")
        val report = driver.await("recovery report") {
            UTAnalytics.getInstance().sentHits.lastOrNull { it["event"] == "safeguard_recovery_executed" }
        }
        assertEquals("safeguard", report["page"])
        assertEquals("LEVEL_1", report["level"])

        // A crash on the main thread: the runtime hands what nothing caught to the thread's handler.
        val thread = Looper.getMainLooper().thread
        Handler(Looper.getMainLooper()).post { throw IllegalStateException("boom on start 21") }
        val crash = try {
            driver.idle(100)
            null
        } catch (e: IllegalStateException) {
            e
        }
        thread.uncaughtExceptionHandler!!.uncaughtException(thread, crash!!)

        val written = MotuCrashReporter.getInstance().crashDir.listFiles()!!.single().readText()
        assertTrue(written, written.contains("IllegalStateException: boom on start 21"))
        assertTrue(written, written.contains("thread=${thread.name}"))
        assertEquals(4, safeguard.getInt("crash_count", 0))
        assertTrue(safeguard.getString("pending_reports", null)!!.contains("safeguard_serial_crash_detected"))
    }
}
