// Stand-in for mobsec aopsdk (Alibaba privacy API interception, not served on Maven): the
// replacement of android.view.WindowMetrics:
// each method records the call (Intercept) and then makes the real call.
package com.alibaba.wireless.security.aopsdk.replace.android.view;

import com.alibaba.wireless.security.aopsdk.replace.Intercept;

public final class WindowMetrics {
    private WindowMetrics() {
    }

    public static android.graphics.Rect getBounds(android.view.WindowMetrics metrics) {
        Intercept.record("android.view.WindowMetrics.getBounds()");
        return metrics.getBounds();
    }
}
