package app.profile2

import app.AppServices
import app.download.ProfileTab
import app.generation.SettingsView

/**
 * The shell as GenerationQueue uses it: the signed-in user, the Mine page's works list, and the
 * per-song lyrics state of the home feed (QueueState through SongStateManager).
 */
internal class ShellSettingsView(private val app: AppShell) : SettingsView {
    override fun formatString(resId: Int, vararg formatArgs: Any?): String =
        app.getStringResource(resId, *formatArgs.filterNotNull().toTypedArray())

    /** The signed-in user's id, under which submit modes are remembered; empty when signed out. */
    override fun getTitle(): String = app.currentUserId().orEmpty()

    override fun bindModel(tab: ProfileTab) {
        app.profileEditor.pushTab(tab)
    }

    override fun isSignedIn(): Boolean = app.currentUserId() != null

    /** The artist name queued generations play under. */
    override fun getAccountName(): String = app.userStore.nickname.orEmpty()

    /** The timed lyrics stored for the song [key]. */
    override fun getPlaylists(key: String): List<*> = app.homeFeedState.dispatchStates[key] ?: emptyList<Any>()

    /** Region of the playing generation: the current track's id while a generation streams. */
    override fun getRegion(): String? =
        if (AppServices.audioEngine.isTransientStream.value) AppServices.players.queueState.value.currentTrack?.trackId else null

    /** Whether the song [key] is instrumental; null when not known. */
    override fun getPreference(key: String): Boolean? = app.homeFeedState.progressMap[key]

    override fun saveDraft(draftId: String, items: List<*>?, enabled: Boolean?) {
        app.homeFeedRoute.storeSongInfo(draftId, items, enabled)
    }

    /** The session changed: the Mine page reloads its works when it is next shown. */
    override fun refresh() {
        app.profileEditor.pushTab(ProfileTab.Works)
    }

    /** Forgets the lyrics state stored for the signed-out user's songs. */
    override fun logout() {
        app.homeFeedState.progressMap.clear()
        app.homeFeedState.dispatchStates.clear()
        app.homeFeedState.expandedKeys.clear()
    }

    /** Loads the song's details (lyrics) for the player. */
    override fun navigateTo(destination: String) {
        app.homeFeedRoute.requestPlayback(destination)
    }

    /** True when no detail load of [value] is running. */
    override fun isValid(value: String): Boolean = app.homeFeedState.sizes[value]?.isActive != true

    /** Stops the running song detail loads. */
    override fun clear() {
        app.homeFeedRoute.clearJobs()
    }
}
