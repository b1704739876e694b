package com.fenridor.music.android

import android.content.ContentUris
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Mine's "manage" on the Works tab opens its batch management: two of three works selected are
 * deleted on the stand-in; selecting again with nothing selected, the delete button is disabled;
 * closing shows the Works tab without the deleted works (J47).
 */
@RunWith(RobolectricTestRunner::class)
class BatchManageWorksStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun deleteTwoOfThreeWorks() {
        val phone = "13800000047"
        val works = listOf("Quiet Tide", "Paper Lantern", "Salt Wind").map { driver.server.addWork(phone, it) }
        driver.startSignedIn(phone)
        driver.clickTag("bottom_nav_me")
        works.forEach { driver.awaitTag("mine_cell_$it") }
        driver.clickTag("mine_batch_manage")
        driver.await("the three works") { driver.tagged("profile_batch_song").takeIf { it.size == 3 } }

        listOf("Quiet Tide", "Paper Lantern").forEach { title ->
            driver.tagged("profile_batch_song").first { title in driver.textsIn(it) }.config[SemanticsActions.OnClick].action!!.invoke()
            driver.idle(100)
        }
        driver.clickTag("profile_batch_mutation")
        driver.awaitText(driver.app.getString(R.string.batch_mutation_succeeded))
        assertEquals(listOf("Salt Wind"), driver.server.songTitles(phone))

        // The mutation ended selection; selecting again, with nothing selected the delete button is disabled.
        driver.clickTag("profile_batch_select")
        driver.await("selecting") { driver.textsIn(driver.awaitTag("profile_batch_select")).takeIf { driver.app.getString(R.string.cancel) in it } }
        assertNotNull(driver.awaitTag("profile_batch_mutation").config.getOrNull(SemanticsProperties.Disabled))

        driver.clickTag("profile_batch_close")
        driver.await("Mine without the deleted works") { driver.tags().takeIf { t -> "mine_cell_${works[2]}" in t && works.take(2).none { "mine_cell_$it" in t } } }
        assertFalse("profile_batch_management_screen" in driver.tags())
    }
}

/**
 * The same on the Published tab (a class of its own: each start is a new process, a JVM per test
 * class): the button unpublishes one of two published works, the toast says so, and the work leaves
 * the batch and the tab while the other stays (J47).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BatchUnpublishStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun unpublishOneOfTwoPublishedWorks() {
        val phone = "13800000048"
        val works = listOf("Night Ferry", "Copper Bell").map { driver.server.addWork(phone, it) }
        driver.startSignedIn(phone)
        driver.clickTag("bottom_nav_me")
        driver.clickTag("mine_tab_published")
        // The pager keeps the Works page beside it composed but not placed; the Published page is placed.
        val published = { driver.nodes().filter { it.boundsInRoot.width > 0f }.mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag)?.takeIf { t -> t.startsWith("mine_cell_") } } }
        driver.await("the two published works") { published().takeIf { it.toSet() == works.map { id -> "mine_cell_$id" }.toSet() } }
        driver.clickTag("mine_batch_manage")
        driver.await("the batch's two works") { driver.tagged("profile_batch_song").takeIf { it.size == 2 } }

        driver.tagged("profile_batch_song").first { "Night Ferry" in driver.textsIn(it) }.config[SemanticsActions.OnClick].action!!.invoke()
        driver.idle(100)
        driver.clickTag("profile_batch_mutation")
        driver.awaitText(driver.app.getString(R.string.published_batch_mutation_succeeded))
        assertFalse(driver.server.isPublished(works[0]))
        assertTrue(driver.server.isPublished(works[1]))
        driver.await("the batch without the unpublished work") {
            driver.tagged("profile_batch_song").takeIf { it.size == 1 && "Copper Bell" in driver.textsIn(it[0]) }
        }
        driver.screenshot("batch-unpublished")

        driver.clickTag("profile_batch_close")
        driver.await("Published without the unpublished work") { published().takeIf { it == listOf("mine_cell_${works[1]}") } }
    }
}

/**
 * Batch download (its own process): two selected works are saved to Downloads, as a single download
 * saves one (J48), and the toast says so; a 21st selection is refused with the limit's toast (J47).
 */
@RunWith(RobolectricTestRunner::class)
class BatchDownloadStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun twoSelectedWorksAreDownloadedAndATwentyFirstIsRefused() {
        val phone = "13800000046"
        (1..21).forEach { driver.server.addWork(phone, "Work $it") }
        // The host has no media provider: each Downloads entry the app inserts is written to the public
        // Downloads folder under its name, as the provider would.
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val resolver = shadowOf(driver.app.contentResolver)
        resolver.setNextDatabaseIdForInserts(0)
        (1..2).forEach { id ->
            resolver.registerOutputStreamSupplier(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id.toLong())) {
                downloads.mkdirs()
                File(downloads, resolver.insertStatements[id - 1].contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).outputStream()
            }
        }
        driver.startSignedIn(phone)
        driver.clickTag("bottom_nav_me")
        driver.clickTag("mine_batch_manage")
        val chosen = mutableSetOf<String>()
        fun cell(title: String) = driver.tagged("profile_batch_song").firstOrNull { title in driver.textsIn(it) }
        fun choose(title: String) {
            driver.await(title) { cell(title) }.config[SemanticsActions.OnClick].action!!.invoke()
            driver.idle(100)
            chosen += title
        }
        listOf("Work 21", "Work 20").forEach(::choose)
        driver.clickTag("profile_batch_download")
        driver.clickTag("download_sheet_action")
        driver.awaitText(driver.app.getString(R.string.batch_mutation_succeeded))
        listOf("Work 21", "Work 20").forEach {
            // The stand-in's tone for the song: a WAV header and eight thousand samples a second.
            val saved = File(downloads, "User0046 - $it.mp3")
            assertEquals("RIFF", saved.readBytes().copyOf(4).toString(Charsets.US_ASCII))
            assertEquals(44L + 8_000 * 600, saved.length())
        }

        // Twenty chosen, scrolling the grid by a finger as the cells come into view; the 21st is refused.
        var swipes = 0
        while (chosen.size < 20 && swipes++ < 20) {
            driver.tagged("profile_batch_song").flatMap { driver.textsIn(it) }.filter { it.startsWith("Work ") && it !in chosen }
                .distinct().take(20 - chosen.size).forEach(::choose)
            if (chosen.size < 20) driver.swipe(0.5f, 0.7f, 0.5f, 0.4f)
        }
        val last = (1..21).map { "Work $it" }.single { it !in chosen }
        driver.swipe(0.5f, 0.7f, 0.5f, 0.3f)
        choose(last)
        driver.awaitText(driver.app.getString(R.string.batch_selection_limit))
        assertEquals(ToggleableState.Off, cell(last)!!.config[SemanticsProperties.ToggleableState])
    }
}
