package app.download

import app.profile.UserProfile

/** What SettingsPresenter needs from the app around the settings screen. */
interface SettingsHost {
    /** The signed-in user's id, empty when signed out. */
    fun currentUserId(): String

    fun currentNickname(): String?

    /** The cached profile, null before it is loaded. */
    fun currentProfile(): UserProfile?

    fun getString(resId: Int, vararg args: Any): String

    fun toast(message: String)

    /** Shows [message] with [testTag] on the toast so tests and analytics can find it. */
    fun toastWithEvent(message: String, testTag: String)

    /** Uploads the avatar image and returns its URL; throws when the upload fails. */
    suspend fun uploadAvatar(data: ByteArray, mimeType: String, extension: String): String

    /** A profile save succeeded; [avatarChanged] is true when it carried a new avatar. */
    fun onProfileUpdated(nickname: String, avatarUrl: String?, avatarChanged: Boolean)

    /** Replaces the cached profile with [profile], as returned by a settings save. */
    fun updateProfile(profile: UserProfile)

    fun navigateToEditProfile()

    fun openMembership()

    /** Opens the contact target; false when nothing could open it. */
    fun openContact(url: String): Boolean

    fun onRenewalCancelled()
}
