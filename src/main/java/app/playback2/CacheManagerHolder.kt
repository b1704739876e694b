/*
 * Holds one volatile, process-wide CacheManager, which is a no-op until replaced.
 */
package app.playback2

import kotlin.jvm.Volatile

object CacheManagerHolder {
    @Volatile
    var manager: CacheManager = NoOpCacheManager()
        set(manager) {
            field = manager
        }
}
