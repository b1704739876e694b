// Stand-in for mobsec aopsdk (Alibaba privacy API interception, not served on Maven): the
// replacement of android.util.DisplayMetrics:
// each method records the call (Intercept) and then makes the real call.
package com.alibaba.wireless.security.aopsdk.replace.android.util;

import com.alibaba.wireless.security.aopsdk.replace.Intercept;

public final class DisplayMetrics {
    private DisplayMetrics() {
    }

    public static int getwidthPixels(android.util.DisplayMetrics metrics) {
        Intercept.record("android.util.DisplayMetrics.widthPixels");
        return metrics.widthPixels;
    }

    public static int getheightPixels(android.util.DisplayMetrics metrics) {
        Intercept.record("android.util.DisplayMetrics.heightPixels");
        return metrics.heightPixels;
    }
}
