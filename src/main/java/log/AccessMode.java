package log;

/**
 * A tagged logger with the five android.util.Log levels, each with and without a throwable.
 * isLoggable tells whether a level (an android.util.Log priority) is written at all.
 */
public interface AccessMode {
    void error(String tag, String message);

    void debug(String tag, String message);

    void warn(String tag, String message);

    void info(String tag, String message);

    void verbose(String tag, String message);

    void error(String tag, String message, Throwable throwable);

    void debug(String tag, String message, Throwable throwable);

    void warn(String tag, String message, Throwable throwable);

    void info(String tag, String message, Throwable throwable);

    void verbose(String tag, String message, Throwable throwable);

    boolean isLoggable(int level);
}
