/*
 * Resets the app's in-memory session when the user signs out, or after a remote auth call when the
 * user leaves their account. signOut clears everything synchronously, with no remote call. The
 * other two entry points share one coroutine that is guarded by a busy flag: it calls the auth
 * repository, then resets generation, resume and playback state. Both paths end in clearSession,
 * which wipes the profile fields and finally invokes onIdentityCleared.
 */
package app.settings

import app.AppServices
import app.comments.CommentPanelState
import app.comments.InteractionStore
import app.comments.MessageCenterViewModel
import app.download.PlayerHolder
import app.download.ProfileState
import app.download.SettingsPresenter
import app.download.SubscriptionHubViewModel
import app.generation.GenerationQueue
import app.generation.GenerationTracker
import app.home2.HomeController
import app.log.Logger
import app.navigation.PendingFlag
import app.playback.QueueState
import app.playback2.PrefetchPreferencesHolder
import app.resources.ResourceIds
import app.share.result.Result2
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dialog.LoadState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sign-out / account-deactivation orchestration for the settings screen:
 * resets the local session state around the remote auth call.
 */
internal class AccountDeactivation(
    private val scope: CoroutineScope,
    private val billing: SubscriptionHubViewModel,
    private val creditsDetail: PlayerHolder,
    private val profile: ProfileState,
    private val interactions: InteractionStore,
    private val comments: CommentPanelState,
    private val messages: MessageCenterViewModel,
    private val generation: GenerationTracker,
    private val generationCoordinator: GenerationQueue,
    private val playback: QueueState,
    private val feed: HomeController,
    private val settingsCoordinator: SettingsPresenter,
    private val currentUserId: () -> String,
    private val onIdentityCleared: () -> Unit,
    private val localized: (Int) -> String,
    private val toast: (String) -> Unit,
) {
    /**
     * Compose snapshot state, so composables that read isBusy recompose when a run starts or ends;
     * only performDeactivation writes it.
     */
    private var busyState by mutableStateOf(false)

    /**
     * No busy check and no remote call here; passing showLoading = false leaves feed.moreState
     * untouched, and the settings reset runs after onIdentityCleared.
     */
    fun signOut() {
        billing.reset()
        comments.reset()
        clearSession(showLoading = false)
        settingsCoordinator.resetSettingsState()
    }

    /**
     * Passes guest = true, which takes the authRepository.deleteAccount branch, the only branch
     * whose result is checked.
     */
    fun deactivateAccount() {
        Logger.d("Settings", "stage=deactivate_account")
        performDeactivation(guest = true)
    }

    /**
     * Passes guest = false, which takes the signOutRemote branch; its result is not inspected, so
     * the local reset always follows.
     */
    fun deleteAccount() {
        performDeactivation(guest = false)
    }

    val isBusy: Boolean get() = busyState

    private fun performDeactivation(guest: Boolean) {
        // A second call is dropped while any run is still in flight.
        if (busyState) return
        // Both paths mark the flow as busy.
        busyState = true
        // The finally block clears the busy flag on success, on the early return after a failure,
        // and on an exception.
        scope.launch {
            try {
                // generation.activeProfileId takes precedence; otherwise the trimmed current id is
                // used, and a blank id becomes null. It is read before the auth call, so
                // resetSession gets the value from before the switch.
                val previousUid = generation.activeProfileId ?: currentUserId().trim().takeIf(String::isNotEmpty)
                // Set before the remote call; only the failure branch consumes it, so a successful
                // run leaves it pending.
                PendingFlag.INSTANCE.markPending()
                if (guest) {
                    val result = AppServices.instance.authRepository.deleteAccount()
                    if (result is Result2.Failure) {
                        PendingFlag.INSTANCE.consumePending()
                        // A blank error message falls back to the localized action-failed text;
                        // for example, a message of "  " shows the generic text.
                        val message = result.error.message.takeIf { it.isNotBlank() }
                        toast(message ?: localized(ResourceIds.actionFailed))
                        return@launch
                    }
                } else {
                    AppServices.instance.authRepository.signOutRemote()
                }
                // Runs only after the auth call returned without a handled failure, and uses the
                // uid captured before that call.
                generationCoordinator.resetSession(previousUid)
                // The safe call skips clearing resume state when no preferences holder is
                // available.
                PrefetchPreferencesHolder.getPreferences()?.clearResumeState()
                playback.selected = null
                playback.pendingItem = null
                // Passing showLoading = true also moves the feed's load-more state to Loading.
                clearSession(showLoading = true)
                toast(localized(ResourceIds.signedOut))
            } finally {
                busyState = false
            }
        }
    }

    /**
     * Shared by signOut and the coroutine path; it only assigns fields and makes calls, so it can
     * run again with no harm to state.
     */
    private fun clearSession(showLoading: Boolean) {
        creditsDetail.release()
        profile.nickname = null; profile.avatarUrl = null; profile.followerCount = 0
        profile.worksItems.clear(); profile.collectedItems.clear(); profile.likedItems.clear()
        profile.playlists.clear(); profile.recentItems.clear()
        profile.currentSong = null; profile.queuedSong = null
        profile.profileInfo = null
        interactions.reset(); messages.reset()
        messages.stopRefreshing()
        profile.ready = false; profile.compact = false; profile.refreshing = false
        profile.hidden = false; profile.editing = false; profile.playlistTitle = null
        profile.hasError = false; profile.nextToken = null; profile.offline = false
        profile.errorMessage = null; profile.synced = false
        profile.pendingIds.clear(); profile.blockedIds.clear()
        // Scrolls every tab's list back to the first item so a new session does not start
        // mid-list.
        profile.listsByTab.values.forEach { it.requestScrollToItem(0) }
        profile.worksStatus = LoadState.Loading; profile.publishedStatus = LoadState.Loading
        profile.collectedStatus = LoadState.Loading; profile.likedStatus = LoadState.Loading
        if (showLoading) feed.moreState = LoadState.Loading
        // Invoked last, so the hook runs only after every profile, interaction and message field
        // has been cleared.
        onIdentityCleared()
    }
}
