// Stand-in for mobsec aopsdk (Alibaba privacy API interception, not served on Maven): the
// replacement of com.alibaba.openid.OpenDeviceId:
// each method records the call (Intercept) and then makes the real call.
package com.alibaba.wireless.security.aopsdk.replace.com.alibaba.openid;

import android.content.Context;
import com.alibaba.wireless.security.aopsdk.replace.Intercept;

public final class OpenDeviceId {
    private OpenDeviceId() {
    }

    public static String getOAID(Context context) {
        Intercept.record("com.alibaba.openid.OpenDeviceId.getOAID(android.content.Context)");
        return com.alibaba.openid.OpenDeviceId.getOAID(context);
    }
}
