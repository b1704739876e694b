// Stand-in for mobsec aopsdk (Alibaba privacy API interception, not served on Maven): the
// replacement of android.graphics.Rect:
// each method records the call (Intercept) and then makes the real call.
package com.alibaba.wireless.security.aopsdk.replace.android.graphics;

import com.alibaba.wireless.security.aopsdk.replace.Intercept;

public final class Rect {
    private Rect() {
    }

    public static int width(android.graphics.Rect rect) {
        Intercept.record("android.graphics.Rect.width()");
        return rect.width();
    }

    public static int height(android.graphics.Rect rect) {
        Intercept.record("android.graphics.Rect.height()");
        return rect.height();
    }
}
