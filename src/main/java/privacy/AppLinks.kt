package privacy

import app.device2.ConsentStore

/**
 * Legal page URLs. They come from remote config (namespace happyMusicAndroid), which the
 * application caches in [ConsentStore]; before the first sync there is none, and the empty URL
 * fails to open.
 */
object AppLinks {
    fun privacyPolicyUrl(): String = ConsentStore.getCachedUrl("privacyUrl").orEmpty()

    fun userAgreementUrl(): String = ConsentStore.getCachedUrl("termsUrl").orEmpty()

    fun personalInfoCollectionUrl(): String = ConsentStore.getCachedUrl("personal_info_collection_url").orEmpty()

    fun thirdPartySharingUrl(): String = ConsentStore.getCachedUrl("third_party_sharing_url").orEmpty()

    fun contactUrl(): String = ConsentStore.getCachedUrl("contact_url").orEmpty()
}
