// Stand-in for mobsec aopsdk (Alibaba privacy API interception, not served on Maven): the
// replacement of android.net.ConnectivityManager:
// each method records the call (Intercept) and then makes the real call.
package com.alibaba.wireless.security.aopsdk.replace.android.net;

import android.net.NetworkInfo;
import com.alibaba.wireless.security.aopsdk.replace.Intercept;

public final class ConnectivityManager {
    private ConnectivityManager() {
    }

    @SuppressWarnings("deprecation")
    public static NetworkInfo getActiveNetworkInfo(android.net.ConnectivityManager cm) {
        Intercept.record("android.net.ConnectivityManager.getActiveNetworkInfo()");
        return cm.getActiveNetworkInfo();
    }
}
