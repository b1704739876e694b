// Stand-in for mobsec aopsdk (Alibaba privacy API interception, not served on Maven): the
// replacement of android.view.Display:
// each method records the call (Intercept) and then makes the real call.
package com.alibaba.wireless.security.aopsdk.replace.android.view;

import com.alibaba.wireless.security.aopsdk.replace.Intercept;

public final class Display {
    private Display() {
    }

    @SuppressWarnings("deprecation")
    public static void getMetrics(android.view.Display display, android.util.DisplayMetrics metrics) {
        Intercept.record("android.view.Display.getMetrics(android.util.DisplayMetrics)");
        display.getMetrics(metrics);
    }

    @SuppressWarnings("deprecation")
    public static void getRealSize(android.view.Display display, android.graphics.Point point) {
        Intercept.record("android.view.Display.getRealSize(android.graphics.Point)");
        display.getRealSize(point);
    }
}
