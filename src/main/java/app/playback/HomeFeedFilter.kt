/*
 * True for every source string except the exact, case-sensitive home-feed value.
 */
package app.playback

object HomeFeedFilter {
    fun isNotHomeFeed(source: String): Boolean = source != "HOME_FEED"
}
