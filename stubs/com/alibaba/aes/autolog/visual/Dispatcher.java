// Stand-in for the AES autolog SDK's dispatcher (com.alibaba.aes.autolog.visual.Dispatcher; the SDK
// is not served on Maven): runs work on the main thread after a delay; posting a runnable again
// before it ran replaces the pending run, so bursts of callbacks run it once.
package com.alibaba.aes.autolog.visual;

import android.os.Handler;
import android.os.Looper;

public final class Dispatcher {
    private static volatile Dispatcher instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private Dispatcher() {
    }

    public static Dispatcher getInstance() {
        if (instance == null) {
            synchronized (Dispatcher.class) {
                if (instance == null) {
                    instance = new Dispatcher();
                }
            }
        }
        return instance;
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, delayMillis);
    }
}
