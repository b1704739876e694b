/*
 * Static logging helpers. Each method passes a one-letter tag matching its own name ("d", "e", "i"
 * or "w") and the module to c_2.d. It then hands the message, plus the throwable where one is
 * given, to f on the returned object. The class keeps no per-call state.
 */
package app.support;

import com.uc.webview.export.cyclone.c_2;

public abstract class LogUtil {

    public static boolean enabled = false;

    public static void debug(String module, String message) {
        c_2 logger = c_2.d("d", module);
        // A null result from c_2.d drops the message silently, with no fallback output.
        if (logger != null) {
            logger.f(message);
        }
    }

    public static void debugThrowable(String module, String message, Throwable throwable) {
        c_2 logger = c_2.d("d", module);
        if (logger != null) {
            logger.f(message, throwable);
        }
    }

    public static void error(String module, String message) {
        c_2 logger = c_2.d("e", module);
        if (logger != null) {
            logger.f(message);
        }
    }

    public static void errorThrowable(String module, String message, Throwable throwable) {
        c_2 logger = c_2.d("e", module);
        if (logger != null) {
            logger.f(message, throwable);
        }
    }

    public static void info(String module, String message) {
        c_2 logger = c_2.d("i", module);
        if (logger != null) {
            logger.f(message);
        }
    }

    public static void infoThrowable(String module, String message, Throwable throwable) {
        c_2 logger = c_2.d("i", module);
        if (logger != null) {
            logger.f(message, throwable);
        }
    }

    /**
     * The "w" tag has no throwable variant, unlike the other three tags.
     */
    public static void warn(String module, String message) {
        c_2 logger = c_2.d("w", module);
        if (logger != null) {
            logger.f(message);
        }
    }
}
