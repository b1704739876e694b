package com.fenridor.music.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
