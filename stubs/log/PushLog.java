// Stand-in for the Meizu (Flyme) push SDK's internals (not served on Maven), under the renamed
// package the repo's Meizu copies import (push/MessageHandler.java): the push SDK's log, to
// android.util.Log.
package log;

import android.util.Log;

public final class PushLog {
    private PushLog() {
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
