/*
 * Sends messages to android.util.Log at five levels, each with and without a throwable. A call is
 * dropped without output when its tag or message is null, or when its throwable is null in the
 * three-argument form. isLoggable reports true for every level, so this class filters nothing by
 * level.
 */
package log;

import android.util.Log;

public class AndroidLogger implements AccessMode {
    @Override
    public void error(String tag, String message) {
        // Both values must be non-null, so a null tag or message never reaches Log.
        if (tag != null && message != null) {
            Log.e(tag, message);
        }
    }

    @Override
    public void debug(String tag, String message) {
        if (tag != null && message != null) {
            Log.d(tag, message);
        }
    }

    @Override
    public void warn(String tag, String message) {
        if (tag != null && message != null) {
            Log.w(tag, message);
        }
    }

    @Override
    public void info(String tag, String message) {
        if (tag != null && message != null) {
            Log.i(tag, message);
        }
    }

    @Override
    public void verbose(String tag, String message) {
        if (tag != null && message != null) {
            Log.v(tag, message);
        }
    }

    @Override
    public void error(String tag, String message, Throwable throwable) {
        // A null throwable drops the whole line rather than logging the message alone.
        if (tag != null && message != null && throwable != null) {
            Log.e(tag, message, throwable);
        }
    }

    @Override
    public void debug(String tag, String message, Throwable throwable) {
        if (tag != null && message != null && throwable != null) {
            Log.d(tag, message, throwable);
        }
    }

    @Override
    public void warn(String tag, String message, Throwable throwable) {
        if (tag != null && message != null && throwable != null) {
            Log.w(tag, message, throwable);
        }
    }

    @Override
    public void info(String tag, String message, Throwable throwable) {
        if (tag != null && message != null && throwable != null) {
            Log.i(tag, message, throwable);
        }
    }

    @Override
    public void verbose(String tag, String message, Throwable throwable) {
        if (tag != null && message != null && throwable != null) {
            Log.v(tag, message, throwable);
        }
    }

    @Override
    public boolean isLoggable(int level) {
        // Returns true whatever the level, so callers that check first always go on to log.
        return true;
    }
}
