// Stand-in for the Motu crash reporter (Alibaba crash SDK, not served on Maven), working
// in-process: enable() installs an uncaught-exception handler that writes each Java crash as a text
// file under the app's files folder (files/motu-crashes/crash-<millis>.txt: app info, user nick,
// thread, stack trace, the header info added so far, the crash listener's extra map; with
// enableDumpAllThread, every thread's stack) and then hands the crash to the handler that was there
// before. Nothing is uploaded.
package com.alibaba.motu.crashreporter;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MotuCrashReporter {
    /** Called on the crashing thread; the map it returns is written with the crash. */
    public interface CrashCaughtListener {
        Map<String, Object> onCrashCaught(Thread thread, Throwable throwable);
    }

    private static final MotuCrashReporter INSTANCE = new MotuCrashReporter();

    private final Map<String, String> headerInfo = new LinkedHashMap<>();
    private volatile CrashCaughtListener listener;
    private volatile String userNick;
    private volatile File crashDir;
    private volatile String appInfo;
    private volatile ReporterConfigure configure;
    private volatile boolean enabled;

    private MotuCrashReporter() {
    }

    public static MotuCrashReporter getInstance() {
        return INSTANCE;
    }

    public synchronized void enable(Context context, String appId, String appKey, String appVersion, String channel,
                                    String userNick, ReporterConfigure configure) {
        this.userNick = userNick;
        this.configure = configure != null ? configure : new ReporterConfigure();
        this.appInfo = "appId=" + appId + " appKey=" + appKey + " appVersion=" + appVersion + " channel=" + channel;
        this.crashDir = new File(context.getFilesDir(), "motu-crashes");
        if (enabled) {
            return;
        }
        enabled = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                try {
                    write(thread, throwable);
                } catch (Throwable ignored) {
                    // the crash goes on to the previous handler whatever happens here
                }
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }

    public void addNativeHeaderInfo(String key, String value) {
        synchronized (headerInfo) {
            headerInfo.put(key, value);
        }
    }

    public void setCrashCaughtListener(CrashCaughtListener listener) {
        this.listener = listener;
    }

    public void setUserNick(String userNick) {
        this.userNick = userNick;
    }

    /** The folder the crash files are written to (null before enable). */
    public File getCrashDir() {
        return crashDir;
    }

    private void write(Thread thread, Throwable throwable) throws Exception {
        File dir = crashDir;
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            return;
        }
        Map<String, Object> extra = null;
        CrashCaughtListener current = listener;
        if (current != null) {
            extra = current.onCrashCaught(thread, throwable);
        }
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        File file = new File(dir, "crash-" + System.currentTimeMillis() + ".txt");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write(appInfo + "\nuserNick=" + userNick + "\nthread=" + thread.getName() + "\n\n" + trace + "\n");
            synchronized (headerInfo) {
                for (Map.Entry<String, String> entry : headerInfo.entrySet()) {
                    out.write("header." + entry.getKey() + "=" + entry.getValue() + "\n");
                }
            }
            if (extra != null) {
                for (Map.Entry<String, Object> entry : extra.entrySet()) {
                    out.write("extra." + entry.getKey() + "=" + entry.getValue() + "\n");
                }
            }
            ReporterConfigure config = configure;
            if (config != null && config.enableDumpAllThread) {
                for (Map.Entry<Thread, StackTraceElement[]> other : Thread.getAllStackTraces().entrySet()) {
                    out.write("\nthread " + other.getKey().getName() + "\n");
                    for (StackTraceElement element : other.getValue()) {
                        out.write("    at " + element + "\n");
                    }
                }
            }
        }
    }
}
