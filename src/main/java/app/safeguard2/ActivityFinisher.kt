package app.safeguard2

import android.os.Build
import android.os.Message
import app.safeguard.Logger

/**
 * Strategy for finishing the activity whose lifecycle message crashed,
 * without killing the process.
 *
 * Returns `true` if the activity was finished (the crash may be swallowed);
 * `false` if it could not be finished, in which case the caller lets the
 * original crash propagate.
 */
fun interface ActivityFinisher {

    fun finish(message: Message): Boolean

    /** Picks the finisher that fits the given SDK level. */
    companion object FinisherFactory {

        fun create(sdkInt: Int, log: Logger): ActivityFinisher =
            when {
                // From API 28 the token is sought on the transaction object; below that, on the
                // message object or its token field.
                sdkInt >= Build.VERSION_CODES.P -> TransactionFinisher(log)
                else -> LegacyFinisher(sdkInt, log)
            }
    }
}
