/*
 * Fills the media cache directly through Media3's CacheWriter with two entries, opens settings
 * from a launch link, signs in and checks the clear-cache row. The row must first show the cache's
 * size, formatted as Formatter does, then the formatted zero after the tap, together with the
 * cleared message. Finally the cache object itself must hold no bytes.
 */
package com.fenridor.music.android

import android.content.Intent
import android.net.Uri
import android.text.format.Formatter
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import app.mediacache.MediaCacheProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings shows the size of the media cache and "clear cache" empties it (J61). */
@RunWith(RobolectricTestRunner::class)
class ClearCacheStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun clearCacheShowsTheSizeAndThenZero() {
        // Two songs' worth of audio in the media cache, as playback leaves it.
        val cache = MediaCacheProvider.getCache(driver.app)
        // Distinct keys give two separate entries: 600,000 plus 900,000 bytes, 1,500,000 in all.
        listOf("song-a" to 600_000, "song-b" to 900_000).forEach { (key, size) ->
            val spec = DataSpec.Builder().setUri("http://127.0.0.1/media/audio/$key.wav").setKey(key).build()
            // CacheWriter reads the zero-filled source through CacheDataSource, which stores every
            // byte under the spec's key; no buffer or progress listener is given.
            CacheWriter(CacheDataSource(cache, ByteArrayDataSource(ByteArray(size))), spec, null, null).cache()
        }
        // Taken from the cache after writing, so the expected text matches what is really stored,
        // formatted as the row should show it.
        val filled = Formatter.formatShortFileSize(driver.app, cache.cacheSpace)
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://page?target=settings")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.signInOnCodeScreen("13800000061")
        // Each call reads the row again, so the awaits below see its updated text.
        val row = { driver.textsIn(driver.awaitTag("settings_clear_cache")) }
        driver.await("cache size $filled") { row().takeIf { filled in it } }
        driver.clickTag("settings_clear_cache")
        val empty = Formatter.formatShortFileSize(driver.app, 0)
        driver.await("cache size $empty") { row().takeIf { empty in it } }
        driver.awaitText(driver.app.getString(R.string.settings_cache_cleared))
        assertEquals(0L, cache.cacheSpace)
    }
}
