package app.profile2

import app.AppServices
import app.download.ProfileHost
import app.download.ProfileTab
import app.home2.Song
import app.media.MediaUploader
import app.navigation.PendingAction
import app.profile.MySong
import community.PlaylistSong
import kotlinx.coroutines.launch
import music.create.MyGeneration

/**
 * The Mine page as ProfileController and ProfileWorkCoordinator see it: the signed-in identity,
 * texts and toasts, and the hand-offs to the generation queue, lyrics state and player.
 */
internal class ShellProfileHost(private val app: AppShell) : ProfileHost {
    override fun isActive(): Boolean = app.navigationState.page == PageState.Mine

    override fun getAccountId(): String = app.currentUserId().orEmpty()

    override val userId: String
        get() = getAccountId()

    override val userName: String
        get() = app.userStore.nickname.orEmpty()

    override val avatarUrl: String?
        get() = app.userStore.avatarUrl

    override fun notifyChanged() {
        app.userStore.updateTicks++
    }

    override fun setUserInfo(nickname: String, avatarUrl: String?) {
        app.userStore.updateIdentity(getAccountId(), nickname, avatarUrl, forceRefresh = false)
    }

    /** The other tabs' pages are stale: each reloads when it is next opened. */
    override fun clearCache() {
        app.userStore.pendingIds += ProfileTab.entries.filter { it != app.userStore.tab }
    }

    override fun resetScroll() {
        val list = app.userStore.listStateFor()
        app.scope.launch { list.scrollToItem(0) }
    }

    /** Loaded generations go to the queue, which polls the ones still running. */
    override fun submitWorks(items: List<MyGeneration>) {
        app.libraryStore.replaceTasks(items)
    }

    /** Ready works get their details (lyrics) loaded ahead of playback. */
    override fun submitSongKeys(keys: List<String>) {
        keys.forEach { app.homeFeedRoute.requestPlayback(it) }
    }

    /** The songs of a grown list get their content (lyrics, highlights) fetched ahead of being shown. */
    override fun updateItems(tab: ProfileTab, items: List<MySong>) {
        AppServices.instance.contentPrefetcher.prefetch(items.map { it.songId })
    }

    /** The loaded songs' like, dislike and count values go to the interaction store, unless a loaded summary or saved like holds newer ones. */
    override fun addItems(items: List<PlaylistSong>) {
        items.forEach { song ->
            if (song.songId.isBlank() || song.songId in app.songInteractions.loadedSongIds) return@forEach
            app.songInteractions.songLikes[song.songId] = song.liked
            app.songInteractions.songDislikes[song.songId] = song.disliked
            app.songInteractions.likeCounts[song.songId] = song.likeCount
            app.songInteractions.playCounts[song.songId] = song.playCount
        }
    }

    override fun refreshTab(tab: ProfileTab) {
        app.profileEditor.pushTab(tab)
    }

    override fun ensureLoggedIn(): Boolean {
        if (app.currentUserId() != null) return true
        app.requestAccess(PendingAction.Profile(System.nanoTime()))
        return false
    }

    override fun getString(resId: Int): String = app.getStringResource(resId)

    override fun showToast(message: String) {
        app.showToast(message)
    }

    override suspend fun uploadCover(bytes: ByteArray, fileName: String, mimeType: String): String =
        MediaUploader.upload(bytes, mimeType, fileName.substringAfterLast('.', ""), dirCode = "cover", source = "profile")

    override fun worksForPlayback(): List<MySong> = app.libraryStore.filterWorks(app.userStore.worksItems)

    override fun playSongs(songs: List<Song>, index: Int) {
        app.playlistRepository.playSongs(songs, index, userId = app.currentUserId())
    }
}
