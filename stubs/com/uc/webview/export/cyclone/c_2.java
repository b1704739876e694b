// Stand-in for the UC WebView (U4 core) SDK's logger (not served on Maven), under the shrunk name
// the code imports: d(level, module) gives the logger for a level ("d", "i", "w", "e") and module,
// and f() writes a message (and throwable) to android.util.Log under the tag "UC.<module>".
package com.uc.webview.export.cyclone;

import android.util.Log;

public final class c_2 {
    private final int priority;
    private final String tag;

    private c_2(int priority, String tag) {
        this.priority = priority;
        this.tag = tag;
    }

    /** The logger, or null for an unknown level. */
    public static c_2 d(String level, String module) {
        int priority;
        if ("d".equals(level)) {
            priority = Log.DEBUG;
        } else if ("i".equals(level)) {
            priority = Log.INFO;
        } else if ("w".equals(level)) {
            priority = Log.WARN;
        } else if ("e".equals(level)) {
            priority = Log.ERROR;
        } else {
            return null;
        }
        return new c_2(priority, "UC." + module);
    }

    public void f(String message) {
        Log.println(priority, tag, String.valueOf(message));
    }

    public void f(String message, Throwable throwable) {
        Log.println(priority, tag, message + "\n" + Log.getStackTraceString(throwable));
    }
}
