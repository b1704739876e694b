// Stand-in for the AES autolog SDK's logger (com.alibaba.aes.log.AESLog; the SDK is not served on
// Maven): to android.util.Log.
package com.alibaba.aes.log;

import android.util.Log;

public final class AESLog {
    private AESLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
