// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): debug log, to
// android.util.Log (tag, message, request seq, then key/value pairs). Only the members the repo's
// copies of networksdk internals (anet/*, talravan/ProbeReporter) use.
package anet.channel.util;

import android.util.Log;

public final class ALog {
    private ALog() {
    }

    private static String text(String msg, String seq, Object... kv) {
        StringBuilder sb = new StringBuilder();
        if (seq != null) {
            sb.append('[').append(seq).append("] ");
        }
        if (msg != null) {
            sb.append(msg);
        }
        if (kv != null) {
            for (int i = 0; i + 1 < kv.length; i += 2) {
                sb.append(' ').append(kv[i]).append(':').append(kv[i + 1]);
            }
            if (kv.length % 2 == 1 && kv[kv.length - 1] instanceof Throwable) {
                sb.append('\n').append(Log.getStackTraceString((Throwable) kv[kv.length - 1]));
            }
        }
        return sb.toString();
    }

    public static void d(String tag, String msg, String seq, Object... kv) {
        Log.d(tag, text(msg, seq, kv));
    }

    public static void i(String tag, String msg, String seq, Object... kv) {
        Log.i(tag, text(msg, seq, kv));
    }

    public static void w(String tag, String msg, String seq, Object... kv) {
        Log.w(tag, text(msg, seq, kv));
    }

    public static void e(String tag, String msg, String seq, Object... kv) {
        Log.e(tag, text(msg, seq, kv));
    }
}
