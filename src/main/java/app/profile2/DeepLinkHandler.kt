/*
 * Routes parsed in-app links to actions on the shared AppShell. handleIntent sorts each Intent2 by
 * kind. Tab names go to handleNamedLink, which calls resetNavigation before switching pages. Web
 * links open in an outside app or an in-app web page. Page intents go to handleAction, which
 * resolves an "id" parameter against the playlist and starts create, remix, share and similar
 * flows. The routing methods return false for names they don't match or songs they can't find, so
 * the caller can tell whether the link was taken.
 */
package app.profile2

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.deeplink.HHCreateOpenRequest
import app.deeplink.CreateRouteParser
import app.deeplink.DeepLinkParser
import app.deeplink.Intent2
import app.deeplink.Intent2.Page as PageIntent
import app.deeplink.Intent2.Tab as TabIntent
import app.deeplink.Intent2.Unknown as UnknownIntent
import app.deeplink.Intent2.Web as WebIntent
import app.deeplink.Market
import app.download.ProfileTab
import app.log.Logger
import app.resources.ResourceIds
import app.share.api.ShareEntrySource
import java.util.Locale

/** Handles in-app links and navigation routes. */
class DeepLinkHandler(context: Context, private val app: AppShell) {
    /**
     * Only the application context is held; starting an activity from it is why the ACTION_VIEW
     * intent below adds FLAG_ACTIVITY_NEW_TASK.
     */
    private val context = context.applicationContext

    /** Resets transient UI state before a page is applied. */
    fun resetNavigation() {
        app.playbackQueue.hidePlayer()
        app.appActions.resetComposer()
        app.priceStore.reset()
        app.replayStore.resetSettingsState()
        app.createSession.stopPlayback()
        app.navigationState.setBottomBarVisible(false)
        app.sessionHandler.reset()
        app.replayStore.resetWebPage()
        app.replayStore.clearCacheState()
        app.eventFlow.close()
        app.playbackQueue.hideQueue()
        app.trackStore.resetAll()
        app.userStore.currentSong = null
        app.userStore.queuedSong = null
        app.userStore.profileInfo = null
        app.draftComposer.setRequestsPaused(false)
    }

    /**
     * The when covers each Intent2 kind; web links return true even when the outside launch fails,
     * because the failure is shown as a toast instead.
     */
    fun handleIntent(intent: Intent2): Boolean = when (intent) {
        is TabIntent -> handleNamedLink(intent.target)
        is WebIntent -> {
            if (intent.external) {
                // runCatching catches the exception thrown when no installed app can open the URL,
                // so a bad link shows a message instead of crashing.
                val result = runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(intent.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                if (result.isFailure) app.showToast(app.getStringResource(ResourceIds.StringResId.openLinkFailed))
            } else {
                app.replayStore.setWebPage(intent.url, intent.title)
            }
            true
        }

        is PageIntent -> handleAction(intent)
        is UnknownIntent -> false
    }

    private fun handleAction(pageIntent: PageIntent): Boolean {
        // Locale.ROOT keeps matching the same on every device locale, e.g. "SHARE" becomes "share"
        // even under Turkish rules.
        val action = pageIntent.target.lowercase(Locale.ROOT)
        // index is null when there is no "id" parameter or no song in playlistStore.items has that
        // songId; e.g. id "abc" stored third gives 2. The remix, reference, share and comment
        // branches return false on null.
        val index = pageIntent.params["id"]?.let { id ->
            app.playlistStore.items.indexOfFirst { it.songId == id }.takeIf { it >= 0 }
        }
        return when (action) {
            "create" -> CreateRouteParser.parseOpenParams(pageIntent.params)?.let {
                submitRequest(it)
                true
            } ?: false
            "remix" -> (index ?: return false).also {
                app.songCreation.recreateSong(app.playlistStore.items[index], true)
            }.let { true }

            "reference" -> (index ?: return false).also {
                app.songCreation.referenceSong(app.playlistStore.items[index])
            }.let { true }

            "regenerate" -> pageIntent.params["id"]?.let { app.playlistRouter.findSong(it) }?.also {
                app.generator.generateNow(it)
            } != null

            "login" -> true
            "orders" -> true.also { app.replayStore.cacheManager.start() }
            "settings" -> true.also { app.replayStore.start() }
            "subscriptions" -> true.also { app.sessionHandler.openMembership() }
            "editprofile" -> true.also { app.replayStore.openEditProfile() }
            "notifications" -> true.also { app.priceStore.showNotifications() }
            "share" -> (index ?: return false).also {
                app.eventFlow.shareNative(index, ShareEntrySource.DEEPLINK)
            }.let { true }

            "comment" -> (index ?: return false).also {
                val song = app.playlistStore.items[index]
                app.appActions.startThread(song.songId, song.userId, song.commentCount ?: 0)
            }.let { true }

            "player" -> pageIntent.params["id"]?.trim()?.takeIf { it.isNotEmpty() }
                ?.also { app.playlistRepository.playSongById(it) } != null

            "scrollplayer" -> pageIntent.params["ids"]?.substringBefore(',')
                ?.let { songId -> app.playlistStore.feedSongs.indexOfFirst { it.songId == songId } }
                ?.takeIf { it >= 0 }?.also { app.playbackQueue.playIndex(it) } != null

            else -> false
        }
    }

    private fun handleNamedLink(name: String): Boolean {
        // Aliases such as "feed", "square" and "home" lead to the same page, and each matched
        // branch resets navigation first.
        return when (name.lowercase(Locale.ROOT)) {
            "create" -> true.also {
                resetNavigation()
                app.draftComposer.onNewCreate()
            }
            "feed", "square", "home" -> true.also {
                resetNavigation()
                app.navigationState.navigateTo(PageState.Home)
                app.navigationState.selectTab(HomeTab.Feed)
            }
            "explore", "library" -> true.also {
                resetNavigation()
                app.navigationState.navigateTo(PageState.Home)
                app.navigationState.selectTab(HomeTab.Explore)
            }
            "profile", "me" -> true.also {
                resetNavigation()
                val profileTab = ProfileTab.Published
                app.userStore.tab = profileTab
                if (app.userStore.compact) app.profileEditor.scrollToTab(profileTab)
                app.navigationState.navigateTo(PageState.Mine)
            }
            else -> false
        }
    }

    fun submitRequest(request: HHCreateOpenRequest): Boolean {
        // While the Create page is showing and resolveEntryVisible is false, the request is
        // refused and false is returned.
        if (app.navigationState.page == PageState.Create && !app.draftComposer.resolveEntryVisible()) return false
        app.draftComposer.startFromEntry(request)
        return true
    }

    fun openUrl(url: String) {
        // Only http and https URLs, in any case, are wrapped as an in-app web route for
        // Market.MAINLAND; any other string is passed on unchanged.
        val normalized = if (
            url.startsWith("https://", ignoreCase = true) ||
            url.startsWith("http://", ignoreCase = true)
        ) {
            DeepLinkParser.toUri(WebIntent(url, external = false), Market.MAINLAND)
        } else {
            url
        }
        if (app.invokeGuestAwareRoute(normalized, true)) {
            // The landing event is recorded only when the route was accepted.
            app.streamRepository.track("activity_landing")
        }
    }

    /** Shows a just-published work on the Mine page. */
    fun revealMyWorks(songId: String) {
        Logger.d("PublishDraft", "stage=reveal_mine_works, songId=$songId")
        app.userStore.queuedSong = null
        // The detail view is cleared and the Works tab scrolled to before navigating, so the Mine
        // page opens on the new work.
        app.playlistRouter.clearDetail()
        app.profileEditor.scrollToTab(ProfileTab.Works)
        app.userStore.playSong(songId)
        app.navigationState.navigateTo(PageState.Mine)
    }
}
