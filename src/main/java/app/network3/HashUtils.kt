package app.network3

import java.security.MessageDigest

/** Hashes used to keep raw ids and tokens out of stored keys and records. */
object HashUtils {
    /** SHA-256 of the UTF-8 bytes, as 64 lowercase hex characters. */
    fun sha256Hex(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
