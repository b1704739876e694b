// Stand-in for mobsec aopsdk (Alibaba privacy API interception, not served on Maven): the
// replacement of android.content.ClipboardManager:
// each method records the call (Intercept) and then makes the real call.
package com.alibaba.wireless.security.aopsdk.replace.android.content;

import android.content.ClipData;
import com.alibaba.wireless.security.aopsdk.replace.Intercept;

public final class ClipboardManager {
    private ClipboardManager() {
    }

    public static ClipData getPrimaryClip(android.content.ClipboardManager cm) {
        Intercept.record("android.content.ClipboardManager.getPrimaryClip()");
        return cm.getPrimaryClip();
    }
}
