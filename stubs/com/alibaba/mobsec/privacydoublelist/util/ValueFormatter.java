// Stand-in for mobsec PrivacyDoubleList (Alibaba privacy-compliance SDK, not served on Maven): an
// API argument as text (arrays element by element, anything else by String.valueOf).
package com.alibaba.mobsec.privacydoublelist.util;

import java.util.Arrays;

public final class ValueFormatter {
    private ValueFormatter() {
    }

    public static String format(Object value) {
        if (value instanceof Object[]) {
            return Arrays.deepToString((Object[]) value);
        }
        if (value instanceof int[]) {
            return Arrays.toString((int[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.toString((long[]) value);
        }
        if (value instanceof byte[]) {
            return Arrays.toString((byte[]) value);
        }
        return String.valueOf(value);
    }
}
