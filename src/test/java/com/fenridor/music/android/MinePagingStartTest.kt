package com.fenridor.music.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Mine's lists load their next page as a finger scrolls them to their end: 30 works, the Published
 * tab shows the first page of 24, and dragging it to its end asks the stand-in for the next cursor and
 * shows the rest (J45). The Works tab pages its generations, not its songs, so its cells stay one page.
 */
@RunWith(RobolectricTestRunner::class)
class MinePagingStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun scrollingToTheEndLoadsTheNextPage() {
        val phone = "13800000043"
        // Newest first: the first page holds the last 24 added.
        val works = (1..30).map { driver.server.addWork(phone, "Work $it") }
        driver.startSignedIn(phone)
        driver.clickTag("bottom_nav_me")
        // The Works tab shows the first page of the works' songs.
        driver.awaitTag("mine_cell_${works.last()}")
        driver.clickTag("mine_tab_published")
        // The pager keeps the Works page beside it composed but not placed; the Published page is placed.
        val shown = { driver.nodes().filter { it.boundsInRoot.width > 0f }.mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) } }
        driver.await("the first page") { shown().takeIf { "mine_cell_${works.last()}" in it } }
        assertFalse("mine_cell_${works.first()}" in driver.tags())

        val list = driver.tagged("profile_tab_published").single { it.boundsInRoot.width > 0f }.boundsInRoot
        val window = driver.activity.window.decorView
        val (x, height) = list.center.x / window.width to window.height.toFloat()
        // A finger drags the list up until its last work shows.
        driver.await("the last work") {
            shown().takeIf { "mine_cell_${works.first()}" in it } ?: run { driver.swipe(x, (list.top + list.height * 0.6f) / height, x, (list.top + list.height * 0.1f) / height); null }
        }
        val pages = driver.server.bodiesOf("POST /api/v1/song/list-mine").filter { it["visible"]?.jsonPrimitive?.content == "VISIBLE" }
        assertEquals(listOf(null, "24"), pages.map { it["cursor"]?.jsonPrimitive?.takeIf { c -> c.isString }?.content })
    }
}
