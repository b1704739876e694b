// Stand-in for the AES autolog SDK's device variables (com.alibaba.aes.device.Variables; the SDK is
// not served on Maven): platform, screen size, density, language and time-zone offset, read once
// from the application by init.
package com.alibaba.aes.device;

import android.app.Application;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.TimeZone;

public final class Variables {
    private static final Variables INSTANCE = new Variables();

    private volatile boolean init;
    private String sr = "";
    private String dpi = "";

    private Variables() {
    }

    public static Variables getInstance() {
        return INSTANCE;
    }

    public boolean isInit() {
        return init;
    }

    public synchronized void init(Application app) {
        if (app == null) {
            return;
        }
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        sr = metrics.widthPixels + "x" + metrics.heightPixels;
        dpi = String.valueOf(metrics.densityDpi);
        init = true;
    }

    public String getOS() {
        return "Android";
    }

    /** Screen resolution in pixels, "widthxheight". */
    public String getSR() {
        return sr;
    }

    public String getDPI() {
        return dpi;
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** The current offset from UTC in minutes. */
    public String getTimeZoneOffset() {
        return String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
    }
}
