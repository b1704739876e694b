// Stand-in for the Alibaba OpenID helper (com.alibaba.openid, not served on Maven) that reads the
// device's OAID from the maker's identity service. No such service here: getOAID gives null, as on
// a device without one.
package com.alibaba.openid;

import android.content.Context;

public final class OpenDeviceId {
    private OpenDeviceId() {
    }

    public static String getOAID(Context context) {
        return null;
    }
}
