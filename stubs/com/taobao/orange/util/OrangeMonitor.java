// Stand-in for Orange remote config (Alibaba, not served on Maven): the switch for Orange's own
// monitoring reports (the app turns it off; nothing here reports).
package com.taobao.orange.util;

public final class OrangeMonitor {
    public static boolean mAppMonitorValid = true;

    private OrangeMonitor() {
    }
}
