package app.safeguard2

import android.os.Build

/**
 * Decides whether a main-thread message code (`Message.what`) is an
 * activity lifecycle message that the finisher may handle.
 */
class CrashClassifier(private val sdkInt: Int) {

    /**
     * Returns true if [code] is one of the legacy lifecycle codes checked
     * besides `100` below API 28.
     */
    private fun isLegacyLifecycleCode(code: Int): Boolean = code == 101 ||
        code == 102 ||
        code == 104 ||
        code == 107 ||
        code == 109

    /**
     * Returns true if [code] is a lifecycle message. On API 28 and above
     * only code `159` counts; below that, code `100` or one of the legacy
     * codes.
     */
    fun isLifecycleMessage(code: Int): Boolean = when {
        // The API 28 threshold must match ActivityFinisher.create. Otherwise codes reach a
        // finisher that reads the wrong kind of message object.
        sdkInt >= Build.VERSION_CODES.P ->
            code == 159
        else -> code == 100 || isLegacyLifecycleCode(code)
    }
}
