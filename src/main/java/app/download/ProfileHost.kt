package app.download

import app.home2.Song
import app.profile.MySong
import community.PlaylistSong
import music.create.MyGeneration

/**
 * What the Mine page's controllers need from the screen around them: the signed-in identity,
 * localized texts and toasts, and the hand-offs of loaded items, scroll and playback.
 */
interface ProfileHost {
    /** The Mine page is on screen, so a pending tab may reload right away. */
    fun isActive(): Boolean

    /** The account whose profile is shown, empty when signed out. */
    fun getAccountId(): String

    val userId: String

    val userName: String

    val avatarUrl: String?

    /** The page state changed outside a load; the screen redraws what depends on it. */
    fun notifyChanged()

    /** Shows the nickname and avatar fetched for the current account. */
    fun setUserInfo(nickname: String, avatarUrl: String?)

    /** Drops the screen's cached pages before a full reload. */
    fun clearCache()

    /** Returns the current list to its top. */
    fun resetScroll()

    /** The first page of the user's generations was loaded. */
    fun submitWorks(items: List<MyGeneration>)

    /** Ids of freshly loaded works that are ready to play. */
    fun submitSongKeys(keys: List<String>)

    /** The whole list of [tab] after a page was added. */
    fun updateItems(tab: ProfileTab, items: List<MySong>)

    /** Songs of the collected or liked lists that were loaded. */
    fun addItems(items: List<PlaylistSong>)

    /** Reloads [tab] from its first page. */
    fun refreshTab(tab: ProfileTab)

    /** True when signed in; otherwise starts sign-in and returns false. */
    fun ensureLoggedIn(): Boolean

    fun getString(resId: Int): String

    fun showToast(message: String)

    /** Uploads a cover image and returns its URL; throws when the upload fails. */
    suspend fun uploadCover(bytes: ByteArray, fileName: String, mimeType: String): String

    /** The works list in the order the player should queue it. */
    fun worksForPlayback(): List<MySong>

    /** Hands the queue over to the full player, starting at [index]. */
    fun playSongs(songs: List<Song>, index: Int)
}
