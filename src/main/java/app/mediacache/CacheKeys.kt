/*
 * Recognizes cache keys ending in ":live"; a null key never matches.
 */
package app.mediacache

object CacheKeys {
    fun isLiveKey(key: String?): Boolean =
        key?.endsWith(":live") == true
}
