/*
 * Returns the device identifier from the UTDevice SDK and keeps the first non-empty value in a
 * volatile field for later calls.
 */
package app.device

import android.content.Context
import android.util.Log
import com.ut.device.UTDevice

object UtdidProvider {
    @Volatile
    private var cachedUtdid: String? = null

    fun getUtdid(context: Context): String {
        cachedUtdid?.let { return it }
        return try {
            val utdid = UTDevice.getUtdid(context) ?: ""
            // Empty values stay uncached, so the next call queries the SDK again.
            if (utdid.isEmpty()) {
                Log.w("UtdidProvider", "getUtdid: empty value (SDK not ready?)")
            } else {
                cachedUtdid = utdid
            }
            utdid
        } catch (t: Throwable) {
            Log.e("UtdidProvider", "getUtdid: failed", t)
            ""
        }
    }
}
