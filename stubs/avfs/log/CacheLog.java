// Stand-in for alivfs internals (Alibaba virtual file system SDK, not served on Maven), under the
// renamed package the repo's alivfs copies import (app/cache*, avfs/*, channel/*, bridge/*): the
// SDK's log, to android.util.Log (tag, then the parts of the message; a Throwable part is logged as
// the cause).
package avfs.log;

import android.util.Log;

public class CacheLog {
    protected CacheLog() {
    }

    private static String text(Object... parts) {
        StringBuilder sb = new StringBuilder();
        if (parts != null) {
            for (Object part : parts) {
                if (!(part instanceof Throwable)) {
                    sb.append(part);
                }
            }
        }
        return sb.toString();
    }

    private static Throwable cause(Object... parts) {
        if (parts != null) {
            for (Object part : parts) {
                if (part instanceof Throwable) {
                    return (Throwable) part;
                }
            }
        }
        return null;
    }

    public static void log(String tag, Object... parts) {
        Log.d(tag, text(parts), cause(parts));
    }

    public static void debug(String tag, Object... parts) {
        Log.d(tag, text(parts), cause(parts));
    }

    public static void info(String tag, Object... parts) {
        Log.i(tag, text(parts), cause(parts));
    }

    public static void warn(String tag, Object... parts) {
        Log.w(tag, text(parts), cause(parts));
    }

    public static void error(String tag, Object... parts) {
        Log.e(tag, text(parts), cause(parts));
    }
}
