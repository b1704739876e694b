package app.storage

import android.content.Context
import android.util.Base64
import app.devicephone.SecureTokenStorage
import com.russhwolf.settings.Settings
import com.tencent.mmkv.MMKV

/**
 * Opens the app's named key-value stores as [Settings]. MMKV must have been initialized
 * (SecureTokenStorageHolder.initialize) before [store], [settings] or an encrypted [preferences]
 * is opened. The same name always reaches the same data.
 */
class PreferenceStore(context: Context) {
    private val appContext = context.applicationContext

    /**
     * The MMKV store [name], for data read and written often (feed suggestions, creation,
     * billing, playback).
     */
    fun store(name: String): Settings =
        PreferenceSettings(
            MMKV.mmkvWithID(name, MMKV.SINGLE_PROCESS_MODE)
                ?: error("MMKV.mmkvWithID returned null; check MMKV.initialize was called"),
        )

    /** The same MMKV store as [store], under the name the creation code uses. */
    fun settings(name: String): Settings = store(name)

    /**
     * The preferences file [name]. With [enableEncryption] the values go instead into an MMKV
     * store of that name encrypted with the app's key from [SecureTokenStorage], so they are
     * unreadable without the keystore.
     */
    fun preferences(name: String, enableEncryption: Boolean = false): Settings {
        if (!enableEncryption) return open(name)
        val cryptKey = Base64.encodeToString(SecureTokenStorage(appContext).getOrCreateCryptKey(), Base64.NO_WRAP)
        return PreferenceSettings(
            MMKV.mmkvWithID(name, MMKV.SINGLE_PROCESS_MODE, cryptKey)
                ?: error("MMKV.mmkvWithID returned null; check MMKV.initialize was called"),
        )
    }

    /**
     * The preferences file [name]. A [transactional] store commits each write before returning
     * instead of writing in the background.
     */
    fun open(name: String, transactional: Boolean = false): Settings =
        PreferenceSettings(appContext.getSharedPreferences(name, Context.MODE_PRIVATE), commit = transactional)
}
