// Stand-in for mobsec aopsdk (Alibaba privacy API interception, not served on Maven): the
// replacement of android.graphics.Point:
// each method records the call (Intercept) and then makes the real call.
package com.alibaba.wireless.security.aopsdk.replace.android.graphics;

import com.alibaba.wireless.security.aopsdk.replace.Intercept;

public final class Point {
    private Point() {
    }

    public static int getx(android.graphics.Point point) {
        Intercept.record("android.graphics.Point.x");
        return point.x;
    }

    public static int gety(android.graphics.Point point) {
        Intercept.record("android.graphics.Point.y");
        return point.y;
    }
}
