// Stand-in for the mtop gateway client's internals (Alibaba mtopsdk, not served on Maven), under
// the renamed package the repo's mtop copies import (fennofen/*, response/*, mtop/filter/*): the
// client's log, to android.util.Log.
package logging;

import android.util.Log;

public final class MtopLog {
    public enum LogLevel {
        DebugEnable, InfoEnable, WarnEnable, ErrorEnable
    }

    private MtopLog() {
    }

    public static boolean isLogEnable(LogLevel level) {
        return level.ordinal() >= LogLevel.InfoEnable.ordinal();
    }

    public static void i(String tag, String seq, String msg) {
        Log.i(tag, "[" + seq + "] " + msg);
    }

    public static void e(String tag, String seq, String msg) {
        Log.e(tag, "[" + seq + "] " + msg);
    }

    public static void logError(String tag, String seq, String msg, Throwable t) {
        Log.e(tag, "[" + seq + "] " + msg, t);
    }
}
