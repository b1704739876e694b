/*
 * Sends info and warning messages to one logger from BillingLoggers, always under the tag
 * "DeeplinkRouter". Each public method hands off to a private wrapper that catches any Throwable
 * the logger raises.
 */
package app.navigation;

import app.logging.BillingLoggers;
import app.logging.Logger;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

public abstract class DeeplinkRouter {
    /**
     * Created once when the class loads and shared by both wrappers.
     */
    private static final Logger logger = BillingLoggers.INSTANCE.logger();

    public static final void logInfo(String message) {
        logInfoSafely(message);
    }

    public static final void logWarning(String message) {
        logWarningSafely(message);
    }

    // Logging failures are swallowed so they never break routing.
    private static final void logInfoSafely(String message) {
        try {
            Result.Companion companion = Result.Companion;
            logger.info("DeeplinkRouter", message, null);
            Object result = Unit.INSTANCE;
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            Object result = ResultKt.createFailure(e);
        }
    }

    /**
     * Same catch-all as logInfoSafely, but the message goes out at warning level.
     */
    private static final void logWarningSafely(String message) {
        try {
            Result.Companion companion = Result.Companion;
            logger.warn("DeeplinkRouter", message, null);
            Object result = Unit.INSTANCE;
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            Object result = ResultKt.createFailure(e);
        }
    }
}
