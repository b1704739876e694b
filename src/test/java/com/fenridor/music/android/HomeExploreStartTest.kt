/*
 * Adds three hit songs in two categories and starts as a guest on Home. A leftward drag must bring
 * in Explore. Explore's category tabs must match the songs' categories, and picking Folk must
 * narrow the list to its one song. A rightward drag returns to the feed. After a vertical feed
 * swipe and a second drag back, Explore must still have Folk selected and list only that song.
 */
package com.fenridor.music.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A finger swipe left on Home shows Explore and a swipe right the feed again; Explore's category tabs,
 * one per category of the hit songs, each list only their category's songs (J22).
 */
@RunWith(RobolectricTestRunner::class)
class HomeExploreStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun swipesBetweenFeedAndExploreWhoseTabsListTheirCategory() {
        driver.server.addSong("Second Light", "Ada Lane", category = "Lo-fi")
        driver.server.addSong("Harbour Morning", "Ben Ross", category = "Folk")
        driver.server.addSong("Third Wave", "Cy Dunn", category = "Lo-fi")
        driver.startAsGuest()
        driver.awaitTag("home_recommendation_pager")
        val explore = driver.app.getString(R.string.explore_music_title)
        assertFalse(explore in driver.texts())

        // Moving from x 0.8 to 0.1 at the same height is a leftward horizontal drag.
        driver.swipe(0.8f, 0.4f, 0.1f, 0.4f)
        driver.awaitText(explore)
        fun hits() = driver.textsIn(driver.awaitTag("explore_feed"))
        assertTrue(hits().toString(), hits().containsAll(listOf("Third Wave", "Harbour Morning", "Second Light")))
        fun tab(name: String) = driver.tagged("explore_category_tab").single { name in driver.textsIn(it) }
        // Exactly two tabs, Lo-fi then Folk: the second Lo-fi song must not add a duplicate tab.
        assertEquals(listOf("Lo-fi", "Folk"), driver.tagged("explore_category_tab").map { driver.textsIn(it).single() })
        driver.click("Folk")
        // hits() reads the feed again on each poll until only Folk's song is listed.
        driver.await("Folk's songs") { hits().takeIf { "Harbour Morning" in it && "Third Wave" !in it && "Second Light" !in it } }

        driver.swipe(0.1f, 0.1f, 0.8f, 0.1f)
        driver.awaitTag("home_recommendation_pager")
        assertFalse(explore in driver.texts())
        // The feed's swipe leaves Explore's category as it was (J21).
        driver.swipe(0.5f, 0.7f, 0.5f, 0.3f)
        driver.swipe(0.8f, 0.4f, 0.1f, 0.4f)
        driver.awaitText(explore)
        assertEquals(true, tab("Folk").config.getOrNull(SemanticsProperties.Selected))
        // The titles are filtered to the three song names, and distinct() lets a title that
        // appears in more than one text count once.
        assertEquals(listOf("Harbour Morning"), hits().filter { it in setOf("Third Wave", "Harbour Morning", "Second Light") }.distinct())
    }
}
