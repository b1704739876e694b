package app.devicephone

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Keeps a random 32-byte key in shared preferences, encrypted under an AES-GCM key that stays in
 * the Android keystore.
 */
internal class SecureTokenStorage(
    private val appContext: Context,
) {
    /**
     * Returns the stored key if it decrypts. Otherwise it makes and stores a new one, so data tied
     * to an earlier key can no longer be read.
     */
    fun getOrCreateCryptKey(): ByteArray {
        val prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val encryptedB64 = prefs.getString(encryptedKeyPrefKey, null)
        val ivB64 = prefs.getString(ivPrefKey, null)

        if (encryptedB64 != null && ivB64 != null) {
            try {
                val encryptedKey = Base64.decode(encryptedB64, Base64.NO_WRAP)
                val iv = Base64.decode(ivB64, Base64.NO_WRAP)
                return decrypt(encryptedKey, iv)
            } catch (t: Throwable) {
                Log.w(TAG, "Failed to unwrap existing cryptKey; regenerating", t)
                // This clears the whole preferences file, not just the two entries, so a broken
                // pair can't be read again. apply() writes asynchronously.
                prefs.edit().clear().apply()
            }
        }

        // 32 bytes gives a 256-bit key.
        val newKey = ByteArray(cryptKeyBytes)
        SecureRandom().nextBytes(newKey)

        val (encryptedKey, iv) = encrypt(newKey)
        prefs.edit()
            .putString(encryptedKeyPrefKey, Base64.encodeToString(encryptedKey, Base64.NO_WRAP))
            .putString(ivPrefKey, Base64.encodeToString(iv, Base64.NO_WRAP))
            .apply()

        return newKey
    }

    private fun encrypt(plainText: ByteArray): Pair<ByteArray, ByteArray> {
        val cipher = Cipher.getInstance(transformation)
        val wrappingKey = getWrappingKey()
        cipher.init(Cipher.ENCRYPT_MODE, wrappingKey)
        val ciphertext = cipher.doFinal(plainText)
        // No IV is passed on init, so the cipher picks a fresh one. The caller must store it with
        // the ciphertext, because decrypt needs the same IV.
        return ciphertext to cipher.iv
    }

    private fun decrypt(cipherText: ByteArray, iv: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(transformation)
        val wrappingKey = getWrappingKey()
        // The tag length must match the tag written at encryption, or doFinal fails
        // authentication.
        val spec = GCMParameterSpec(gcmTagLengthBits, iv)
        cipher.init(Cipher.DECRYPT_MODE, wrappingKey, spec)
        return cipher.doFinal(cipherText)
    }

    private fun getWrappingKey(): SecretKey {
        val ks = KeyStore.getInstance(androidKeystore).apply { load(null) }
        // Reuses the existing keystore entry. A new wrapping key is generated only when the alias
        // is absent, and that leaves older stored ciphertext unreadable.
        ks.getEntry(wrappingKeyAlias, null)?.let { return (it as KeyStore.SecretKeyEntry).secretKey }

        val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, androidKeystore)
        val spec =
            KeyGenParameterSpec.Builder(
                wrappingKeyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        keyGen.init(spec)
        return keyGen.generateKey()
    }

    private companion object {
        const val TAG = "SecureTokenStorage"

        const val prefsName = "happyshrimp.token.bootstrap"

        const val encryptedKeyPrefKey = "cryptKey.encrypted"

        const val ivPrefKey = "cryptKey.iv"

        const val androidKeystore = "AndroidKeyStore"

        const val wrappingKeyAlias = "happyshrimp.token-wrapping-key"

        const val transformation = "AES/GCM/NoPadding"

        const val gcmTagLengthBits = 128

        const val cryptKeyBytes = 32
    }
}
