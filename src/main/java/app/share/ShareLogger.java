/*
 * Sends event, warning and error messages to the shared Logger.INSTANCE under the fixed tag
 * "ShareImage". Each public method forwards to a private wrapper that puts its single logger call
 * inside a catch of Throwable. Even an Error thrown while logging therefore never reaches the
 * caller.
 */
package app.share;

import app.log.Logger;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

public abstract class ShareLogger {
    public static final void logEvent(String message) {
        logEventSafely(message);
    }

    public static final void logWarning(String message) {
        logWarningSafely(message);
    }

    public static final void logError(String message) {
        logErrorSafely(message);
    }

    // Logging failures are swallowed so they never break sharing.
    private static final void logWarningSafely(String message) {
        try {
            Result.Companion companion = Result.Companion;
            Logger.INSTANCE.warn("ShareImage", message, null);
        } catch (Throwable th) {
            Result.Companion companion2 = Result.Companion;
            // The failure Result is created and dropped, so the caught Throwable is neither
            // rethrown nor recorded anywhere.
            ResultKt.createFailure(th);
        }
    }

    private static final void logEventSafely(String message) {
        try {
            Result.Companion companion = Result.Companion;
            // Events go through log with only a tag and a message. Warnings and errors use calls
            // that take a third argument, passed as null.
            Logger.INSTANCE.log("ShareImage", message);
        } catch (Throwable th) {
            Result.Companion companion2 = Result.Companion;
            ResultKt.createFailure(th);
        }
    }

    private static final void logErrorSafely(String message) {
        try {
            Result.Companion companion = Result.Companion;
            // Error level uses the same swallow-all pattern as the other two wrappers.
            Logger.INSTANCE.error("ShareImage", message, null);
        } catch (Throwable th) {
            Result.Companion companion2 = Result.Companion;
            ResultKt.createFailure(th);
        }
    }
}
