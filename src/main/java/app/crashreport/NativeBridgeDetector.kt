package app.crashreport

import java.io.File

/**
 * Detects Android native bridges (libndk_translation / libhoudini), under which Motu's native crash catcher is disabled.
 */
object NativeBridgeDetector {
    /** Reads /proc/self/maps; null if it cannot be read. */
    fun readProcMaps(): String? =
            runCatching { File("/proc/self/maps").readText() }.getOrNull()

    /** True unless a known native-bridge library appears in [maps]; missing or blank maps count as safe. */
    fun isNativeCatcherSafe(maps: String?): Boolean {
        if (maps.isNullOrBlank()) return true
        // The match is a lowercase substring check, so a path such as "/vendor/lib/LIBHOUDINI.so"
        // matches "libhoudini".
        val lowerMaps = maps.lowercase()
        return nativeBridgeLibs.none { it in lowerMaps }
    }

    /** Reference candidates — any appearing in proc maps → native bridge present. */
    private val nativeBridgeLibs: List<String> =
            listOf("libndk_translation", "libhoudini")
}
