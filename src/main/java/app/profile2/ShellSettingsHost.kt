package app.profile2

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import app.download.SettingsHost
import app.media.MediaUploader
import app.profile.UserProfile

/** The settings screen's way into the shell: the signed-in profile, texts, toasts and navigation. */
internal class ShellSettingsHost(private val app: AppShell) : SettingsHost {
    override fun currentUserId(): String = app.currentUserId().orEmpty()

    override fun currentNickname(): String? = app.userStore.nickname

    override fun currentProfile(): UserProfile? = app.userStore.buildProfileModel()

    override fun getString(resId: Int, vararg args: Any): String = app.getStringResource(resId, *args)

    override fun toast(message: String) {
        app.toast(message)
    }

    override fun toastWithEvent(message: String, testTag: String) {
        app.toastController.show(message = message, testTag = testTag)
    }

    /** The avatar goes through the media upload; the id it returns is what the profile patch carries. */
    override suspend fun uploadAvatar(data: ByteArray, mimeType: String, extension: String): String =
        MediaUploader.upload(data, mimeType, extension, dirCode = "avatar", source = "profile")

    /** The Mine page shows the saved nickname and avatar; a new avatar bumps its revision. */
    override fun onProfileUpdated(nickname: String, avatarUrl: String?, avatarChanged: Boolean) {
        app.userStore.updateIdentity(currentUserId(), nickname, avatarUrl, forceRefresh = avatarChanged)
    }

    override fun updateProfile(profile: UserProfile) {
        app.userStore.applyProfileStats(profile)
    }

    /** The profile editor is part of the Mine page; the menu above it closes. */
    override fun navigateToEditProfile() {
        app.navigationState.setMenuOpen(false)
        app.navigationState.navigateTo(PageState.Mine)
    }

    override fun openMembership() {
        app.sessionHandler.openMembership()
    }

    override fun openContact(url: String): Boolean {
        if (url.isBlank()) return false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            app.context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    /** The plan changed on the server: the membership state is loaded again. */
    override fun onRenewalCancelled() {
        app.sessionHandler.reset()
        app.sessionHandler.start()
    }
}
