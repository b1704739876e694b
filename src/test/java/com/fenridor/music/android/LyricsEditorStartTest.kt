package com.fenridor.music.android

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The lyrics editor from the composer: an idea typed there becomes AI lyrics in the editor (J37). */
@RunWith(RobolectricTestRunner::class)
class LyricsEditorStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun aiLyricsFillTheEditor() {
        driver.startSignedIn("13800000037")
        driver.clickTag("bottom_nav_create")
        driver.clickTag("create_entry_prompt")
        driver.clickTag("create_lyrics")
        driver.typeTag("create_lyrics_editor", "lanterns over a quiet sea")
        driver.clickTag("create_lyrics_ai")
        // The lyrics are revealed line by line.
        driver.awaitText("[Chorus]")
        driver.awaitText("Lanterns over a quiet")
        assertTrue("POST /api/v1/lyrics" in driver.server.requests)
    }
}
