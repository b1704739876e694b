/*
 * Drives a settings screen. Each public method updates the shared AppSettings state that the UI
 * reads, and uses SettingsHost for strings, toasts, navigation and profile updates. Slower work
 * (profile saves, watermark saves, cache clearing and sizing, and renewal cancellation) runs in
 * coroutines on the injected scope. The flags isSavingProfile, isSaving and renewalScheduled make
 * a repeat call return early while the first job is still running. Row taps enter through
 * onRowClicked, which logs a click event and then dispatches to the matching action. uploadAvatar
 * and saveNickname both funnel into saveProfile, which uploads avatar bytes before patching the
 * profile.
 */
package app.download

import app.AppServices
import app.analytics2.PaymentEvents
import app.analytics2.ProfileEvents
import app.analytics2.SubmitTracker
import app.log.AppLog
import app.playback2.CacheManagerHolder
import app.playback2.DownloadPreference
import app.playback2.MeteredPolicy
import app.playback2.MeteredPolicyHolder
import app.playback2.PrefetchPreferencesHolder
import app.profile.ProfileEdit
import app.profile.WatermarkPolicy
import app.share.result.AppError
import app.share.result.Result2 as AppResult
import app.update.AppUpdateManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import privacy.AppLinks
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Every coroutine is launched on the supplied scope and none is cancelled here, so the scope's
 * lifetime bounds all pending saves and cache jobs.
 */
internal class SettingsPresenter(
    private val scope: CoroutineScope,
    val state: AppSettings,
    private val appUpdateManager: AppUpdateManager,
    private val host: SettingsHost,
) {
    /**
     * Shared by the order-management row, cancelRenewal (through getController) and
     * clearCacheState, which stops it only if it was created.
     */
    val cacheManager = LazyPlayerHolder()
    /**
     * Set before the cancellation job launches and cleared when it finishes, so extra taps during
     * a pending cancellation are dropped.
     */
    private var renewalScheduled = false

    /**
     * avatarData picks the mode. Null means a nickname-only save that toasts on success and may
     * close the editor through resetDraft. Non-null means an upload followed by a patch. A call
     * made while another save is running returns without invoking either callback.
     */
    private fun saveProfile(
        nickname: String?,
        avatarData: ByteArray?,
        avatarMime: String?,
        avatarExtension: String?,
        resetDraft: Boolean,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit,
    ) {
        // The flag is set only after the user check below, so an empty user id never leaves it
        // stuck at true.
        if (state.isSavingProfile) return
        val targetUserId = host.currentUserId()
        if (targetUserId.isEmpty()) {
            onFailure(host.getString(R.string.login_required))
            return
        }
        // Set before launch so that a second tap before the coroutine starts is rejected; the
        // finally block clears it on every exit.
        state.isSavingProfile = true
        // This label tags both the tracker and every log line, so a nickname-only save logs
        // type=nickname.
        val action = if (avatarData == null) "nickname" else "avatar"
        val tracker = SubmitTracker(
            "profile_edit",
            "",
            "",
            action,
            ProfileEvents.countCharacters(nickname.orEmpty()),
            false,
            "profile_edit",
        )
        // Submitted synchronously before the coroutine starts; the branches below close it with
        // finish and an outcome.
        tracker.submit()
        AppLog.d("EditProfile", "stage=save_started,type=$action")
        scope.launch {
            try {
                // Avatar bytes are uploaded first; the returned URL is then patched into the profile.
                val avatarUrl = if (avatarData == null) {
                    null
                } else {
                    // Checked only on the avatar path, so an offline nickname save still reaches
                    // updateProfile. The IOException lands in the catch block, which shows the
                    // avatar-upload failure message.
                    if (MeteredPolicyHolder.getCurrentPolicy() == MeteredPolicy.Offline) throw IOException("stage=connectivity,reason=offline")
                    host.uploadAvatar(avatarData, avatarMime.orEmpty(), avatarExtension.orEmpty())
                }
                // When there are no avatar bytes, avatarUrl is null. The patch then carries only
                // the nickname.
                // An avatar-only save sends the current nickname, since the patch always carries one.
                when (val result = AppServices.instance.feedRepository.updateProfile(targetUserId, ProfileEdit(nickname ?: host.currentNickname().orEmpty(), avatarUrl))) {
                    is AppResult.Success -> {
                        tracker.finish("success", "none", "unknown")
                        val profile = result.value
                        // The third argument tells the host whether the avatar changed in this
                        // save.
                        host.onProfileUpdated(profile.nickname, profile.avatarUrl, avatarData != null)
                        // Cleared here as well as in finally, so onSuccess already sees the save
                        // as finished.
                        state.isSavingProfile = false
                        if (resetDraft) state.showEditProfile = false
                        // Avatar saves skip this toast, which leaves feedback to the caller's
                        // onSuccess.
                        if (avatarData == null) host.toast(host.getString(R.string.settings_saved))
                        AppLog.d("EditProfile", "stage=save_succeeded,type=$action")
                        onSuccess()
                    }
                    is AppResult.Failure -> {
                        tracker.finish("failed", ProfileEvents.errorReason(result.error), "unknown")
                        AppLog.e("EditProfile", "stage=profile_patch_failed,type=$action,reason=${AppTime.errorSummary(result.error)}")
                        // The order matters: an UnauthorizedError during an avatar save shows
                        // login_required, not the upload message. A nickname failure shows the
                        // error's display message, or settings_save_failed when that message is
                        // null.
                        val fallbackFailure = if (result.error is AppError.UnauthorizedError) {
                            host.getString(R.string.login_required)
                        } else if (avatarData != null) {
                            host.getString(R.string.settings_upload_avatar_failed)
                        } else {
                            result.error.toDisplayError().message ?: host.getString(R.string.settings_save_failed)
                        }
                        onFailure(fallbackFailure)
                    }
                }
            } catch (t: Throwable) {
                // Catches everything, including coroutine cancellation, which is tagged
                // "cancelled"; onFailure still runs in that case.
                tracker.finish("failed", if (t is CancellationException) "cancelled" else "unknown", "unknown")
                AppLog.error("EditProfile", "stage=media_upload_failed,type=$action,reason=${AppTime.throwableSummary(t)}", t)
                onFailure(host.getString(if (avatarData != null) R.string.settings_upload_avatar_failed else R.string.settings_save_failed))
            } finally {
                state.isSavingProfile = false
            }
        }
    }

    /**
     * resetSettingsState sets isScreenActive back to false; the cache size is refreshed
     * asynchronously.
     */
    fun start() {
        state.isScreenActive = true
        refreshCacheSize()
    }

    fun openEditProfile() {
        state.showEditProfile = true
        host.navigateToEditProfile()
    }

    fun hidePrefetch() {
        // While a save is running the editor stays open, so a nickname save with resetDraft can
        // still close it when it succeeds.
        if (!state.isSavingProfile) state.showEditProfile = false
    }

    fun hideAudioWatermark() {
        state.isAudioWatermarkSheetVisible = false
        // Clearing isSaving here also lets setPrefetchEnabled and saveAudioWatermark accept calls
        // again.
        state.isSaving = false
    }

    fun openPrefetchSheet() {
        AppLog.d("Settings", "stage=open_prefetch_sheet,current=${preferenceLabel(state.prefetchPreference)}")
        state.prefetchSheetVisible = true
    }

    fun hidePrefetchSheet() {
        state.prefetchSheetVisible = false
    }

    fun uploadAvatar(
        avatarData: ByteArray,
        avatarMime: String,
        avatarExtension: String,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit,
    ) {
        // Blank metadata is rejected before any state change or upload; the callback receives
        // edit_profile_avatar_failed.
        if (avatarMime.isBlank() || avatarExtension.isBlank()) {
            onFailure(host.getString(R.string.edit_profile_avatar_failed))
            return
        }
        saveProfile(
            nickname = null,
            avatarData = avatarData,
            avatarMime = avatarMime,
            avatarExtension = avatarExtension,
            resetDraft = false,
            onSuccess = onSuccess,
            onFailure = onFailure,
        )
    }

    fun saveNickname(rawNickname: String, onSuccess: () -> Unit = {}) {
        // The value is trimmed before both checks: "  Ann " saves "Ann", and "   " shows the
        // empty-nickname toast.
        val nickname = rawNickname.trim()
        if (nickname.isEmpty()) {
            host.toast(host.getString(R.string.edit_profile_nickname_empty))
            return
        }
        // An unchanged nickname returns silently, with no toast and no onSuccess call.
        if (nickname == host.currentNickname().orEmpty()) return
        saveProfile(
            nickname = nickname,
            avatarData = null,
            avatarMime = null,
            avatarExtension = null,
            resetDraft = true,
            onSuccess = onSuccess,
            onFailure = host::toast,
        )
    }

    fun setPrefetchPreference(preference: DownloadPreference) {
        // The old label is captured before state changes, so the event records both sides, e.g.
        // "wifi_only" to "auto".
        val previous = preferenceLabel(state.prefetchPreference)
        // When the holder returns null, only the in-memory state changes.
        PrefetchPreferencesHolder.getPreferences()?.savePrefetchPreference(preference)
        state.prefetchPreference = preference
        trackSettingsClick("prefetch", previous, preferenceLabel(preference))
        hidePrefetchSheet()
    }

    fun openAudioWatermark() {
        trackSettingsClick("audio_watermark")
        // The draft starts from what WatermarkPolicy derives from the current profile at the
        // current time.
        state.watermarkDraftInclude = WatermarkPolicy.canDownload(host.currentProfile(), System.currentTimeMillis())
        state.isSaving = false
        state.isAudioWatermarkSheetVisible = true
        AppLog.d("Settings", "stage=open_audio_watermark,include=${state.watermarkDraftInclude}")
    }

    fun setPrefetchEnabled(enabled: Boolean) {
        // Draft edits are ignored while a watermark save is running.
        if (state.isSaving) return
        state.watermarkDraftInclude = enabled
    }

    fun saveAudioWatermark() {
        if (state.isSaving) return
        state.isSaving = true
        // The draft is read once before launch and sent as updateSettings' first argument.
        val disabled = state.watermarkDraftInclude
        AppLog.d("Settings", "stage=save_audio_watermark,include=$disabled")
        scope.launch {
            val payload = WatermarkPolicy.requestTimestamp(System.currentTimeMillis())
            when (val result = AppServices.instance.feedRepository.updateSettings(disabled, payload)) {
                is AppResult.Success -> {
                    val profile = result.value
                    host.updateProfile(profile)
                    // The draft is recomputed from the returned profile rather than kept from the
                    // request, so the sheet shows the stored outcome.
                    state.watermarkDraftInclude = WatermarkPolicy.canDownload(profile, System.currentTimeMillis())
                    state.isSaving = false
                    hideAudioWatermark()
                    AppLog.d("Settings", "stage=save_audio_watermark_succeeded,include=${state.watermarkDraftInclude}")
                }
                is AppResult.Failure -> {
                    // On failure the sheet stays open with its draft intact, so the user can
                    // retry.
                    state.isSaving = false
                    AppLog.e("Settings", "stage=save_audio_watermark_failed,reason=${AppTime.errorSummary(result.error)}")
                    host.toast(host.getString(R.string.settings_audio_watermark_save_failed))
                }
            }
        }
    }

    fun showAccountManagement() {
        AppLog.d("Settings", "stage=open_account_management")
        state.showAccountManagement = true
    }

    fun showAbout() {
        AppLog.d("Settings", "stage=open_about")
        state.showAbout = true
    }

    fun hideAccountManagement() {
        state.showAccountManagement = false
    }

    fun hideAbout() {
        state.showAbout = false
    }

    fun downloadAvailableUpdate() {
        AppLog.d("Settings", "stage=download_available_update")
        appUpdateManager.startDownload { host.toast(host.getString(R.string.settings_update_error)) }
        // Unlike trackSettingsClick, this event is tagged with the "about" page params.
        ProfileEvents.logSettingsAction("app_update", "click", "none", "none", true, ProfileEvents.pageParams("about"))
    }

    /**
     * The first pass only logs and the second acts. Legal-link rows log success as whether their
     * URL is non-blank. Prefetch, ClearCache, AudioWatermark and ContactUs log nothing here,
     * because setPrefetchPreference, clearCache, openAudioWatermark and openContactUs record their
     * own events.
     */
    fun onRowClicked(row: SettingsRowDestination) {
        when (row) {
            SettingsRowDestination.AccountManagement -> trackSettingsClick("account_management")
            SettingsRowDestination.EditProfile -> trackSettingsClick("edit_profile")
            SettingsRowDestination.OrderManagement -> trackSettingsClick("order_management")
            SettingsRowDestination.Membership -> trackSettingsClick("membership_center")
            SettingsRowDestination.About -> trackSettingsClick("about")
            SettingsRowDestination.Privacy -> trackSettingsClick("privacy_policy", "none", "none", AppLinks.privacyPolicyUrl().isNotBlank())
            SettingsRowDestination.UserAgreement -> trackSettingsClick("terms_of_service", "none", "none", AppLinks.userAgreementUrl().isNotBlank())
            SettingsRowDestination.PersonalInfoCollection -> trackSettingsClick("personal_info_collection", "none", "none", AppLinks.personalInfoCollectionUrl().isNotBlank())
            SettingsRowDestination.ThirdPartySharing -> trackSettingsClick("third_party_sharing", "none", "none", AppLinks.thirdPartySharingUrl().isNotBlank())
            SettingsRowDestination.Prefetch -> Unit
            SettingsRowDestination.ClearCache -> Unit
            SettingsRowDestination.AudioWatermark -> Unit
            SettingsRowDestination.ContactUs -> Unit
        }
        when (row) {
            SettingsRowDestination.EditProfile -> openEditProfile()
            SettingsRowDestination.AccountManagement -> showAccountManagement()
            SettingsRowDestination.OrderManagement -> cacheManager.start()
            SettingsRowDestination.Membership -> host.openMembership()
            SettingsRowDestination.Prefetch -> openPrefetchSheet()
            SettingsRowDestination.ClearCache -> clearCache()
            SettingsRowDestination.AudioWatermark -> openAudioWatermark()
            SettingsRowDestination.About -> showAbout()
            // Privacy and UserAgreement open even with a blank URL, unlike the two rows below,
            // whose openExternalUrl skips blank URLs.
            SettingsRowDestination.Privacy -> {
                val url = AppLinks.privacyPolicyUrl()
                AppLog.d("Settings", "stage=open_privacy,url=$url")
                setWebPage(url, host.getString(R.string.settings_privacy))
            }
            SettingsRowDestination.UserAgreement -> {
                val url = AppLinks.userAgreementUrl()
                AppLog.d("Settings", "stage=open_terms,url=$url")
                setWebPage(url, host.getString(R.string.settings_terms))
            }
            SettingsRowDestination.PersonalInfoCollection -> openExternalUrl(
                AppLinks.personalInfoCollectionUrl(),
                host.getString(R.string.settings_personal_info_collection),
                "open_personal_info_collection",
            )
            SettingsRowDestination.ThirdPartySharing -> openExternalUrl(
                AppLinks.thirdPartySharingUrl(),
                host.getString(R.string.settings_third_party_sharing),
                "open_third_party_sharing",
            )
            SettingsRowDestination.ContactUs -> openContactUs()
        }
    }

    /**
     * Setting showWebPage last means the URL, title and product name are all in place before the
     * page is requested.
     */
    fun setWebPage(url: String, title: String? = null, productPageName: String = "web") {
        state.webPageUrl = url
        state.webPageTitle = title
        state.webPageProductName = productPageName
        state.showWebPage = true
    }

    /**
     * Only the visibility and product name are reset; the URL and title stay until the next
     * setWebPage call.
     */
    fun resetWebPage() {
        state.showWebPage = false
        state.webPageProductName = "web"
    }

    private fun openExternalUrl(url: String, title: String, stage: String) {
        // A blank URL only logs url=missing; no page opens and the user sees no message.
        if (url.isBlank()) {
            AppLog.d("Settings", "stage=$stage,url=missing")
            return
        }
        AppLog.d("Settings", "stage=$stage,url=$url")
        setWebPage(url, title)
    }

    private fun openContactUs() {
        val contactUrl = AppLinks.contactUrl()
        AppLog.d("Settings", "stage=open_contact")
        // The host reports whether it could open the contact channel; that result feeds both the
        // analytics event and the fallback toast.
        val opened = host.openContact(contactUrl)
        trackSettingsClick("contact_us", "none", "none", opened)
        if (!opened) {
            host.toast(host.getString(R.string.settings_contact_us_unavailable))
        }
    }

    /**
     * The when is exhaustive over the enum, so adding a preference value requires a label here.
     */
    private fun preferenceLabel(preference: DownloadPreference): String = when (preference) {
        DownloadPreference.Auto -> "auto"
        DownloadPreference.Always -> "always"
        DownloadPreference.WifiOnly -> "wifi_only"
    }

    private fun trackSettingsClick(
        action: String,
        previousValue: String = "none",
        newValue: String = "none",
        success: Boolean = true,
    ) {
        // Every click from this screen shares the "settings" page params and the "click" event
        // type.
        ProfileEvents.logSettingsAction(action, "click", previousValue, newValue, success, ProfileEvents.pageParams("settings"))
    }

    fun clearCache() {
        // The page params are built before launch, on the caller's thread.
        val pageParams = ProfileEvents.pageParams("settings")
        scope.launch {
            // success turns true only after both the clear and the re-measure return. If
            // clearStreamCache throws, the finally block still logs success=false.
            var success = false
            try {
                CacheManagerHolder.manager.clearStreamCache()
                // The size is read again after clearing rather than assumed to be zero.
                state.cacheSizeBytes = CacheManagerHolder.manager.cacheSize()
                success = true
                host.toastWithEvent(host.getString(R.string.settings_cache_cleared), "settings_cache_cleared_toast")
            } finally {
                ProfileEvents.logSettingsAction("clear_cache", "click", "none", "none", success, pageParams)
            }
        }
    }

    fun refreshCacheSize() {
        scope.launch {
            state.cacheSizeBytes = CacheManagerHolder.manager.cacheSize()
        }
    }

    /**
     * Hides the sheets and marks the screen inactive. It leaves showEditProfile and the web page
     * alone, and cacheManager is stopped separately by clearCacheState.
     */
    fun resetSettingsState() {
        hideAudioWatermark()
        hidePrefetchSheet()
        hideAccountManagement()
        hideAbout()
        state.isScreenActive = false
    }

    fun clearCacheState() {
        cacheManager.stopIfCreated()
    }

    fun cancelRenewal(currentPlan: String, expiresAtMs: Long) {
        if (renewalScheduled) return
        renewalScheduled = true
        scope.launch {
            // Both a Failure result and a thrown exception count as false, so the flag below is
            // always reset.
            val success = runCatching {
                when (val result = cacheManager.getController().refresh()) {
                    is AppResult.Success -> result.value
                    is AppResult.Failure -> false
                }
            }.getOrDefault(false)
            renewalScheduled = false
            PaymentEvents.logSubscriptionAction(
                "cancel_renewal",
                currentPlan,
                "",
                success,
                "",
                "subscription_management",
            )
            // A positive expiresAtMs produces a message with the formatted date; 0 or a negative
            // value falls back to the plain membership_cancelled text.
            if (success) {
                host.onRenewalCancelled()
                host.toast(
                    if (expiresAtMs > 0L) {
                        host.getString(R.string.membership_cancelled_until, AppTime.formatDate(expiresAtMs))
                    } else {
                        host.getString(R.string.membership_cancelled)
                    },
                )
            } else {
                host.toast(host.getString(R.string.membership_cancel_failed))
            }
        }
    }

    private companion object
}
