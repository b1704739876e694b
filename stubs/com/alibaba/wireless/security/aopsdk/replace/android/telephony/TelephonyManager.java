// Stand-in for mobsec aopsdk (Alibaba privacy API interception, not served on Maven): the
// replacement of android.telephony.TelephonyManager:
// each method records the call (Intercept) and then makes the real call.
package com.alibaba.wireless.security.aopsdk.replace.android.telephony;

import com.alibaba.wireless.security.aopsdk.replace.Intercept;

public final class TelephonyManager {
    private TelephonyManager() {
    }

    public static int getNetworkType(android.telephony.TelephonyManager tm) {
        Intercept.record("android.telephony.TelephonyManager.getNetworkType()");
        return tm.getNetworkType();
    }

    public static String getSimOperator(android.telephony.TelephonyManager tm) {
        Intercept.record("android.telephony.TelephonyManager.getSimOperator()");
        return tm.getSimOperator();
    }

    public static String getSimOperatorName(android.telephony.TelephonyManager tm) {
        Intercept.record("android.telephony.TelephonyManager.getSimOperatorName()");
        return tm.getSimOperatorName();
    }

    @SuppressWarnings("deprecation")
    public static String getDeviceId(android.telephony.TelephonyManager tm) {
        Intercept.record("android.telephony.TelephonyManager.getDeviceId()");
        return tm.getDeviceId();
    }

    public static String getSubscriberId(android.telephony.TelephonyManager tm) {
        Intercept.record("android.telephony.TelephonyManager.getSubscriberId()");
        return tm.getSubscriberId();
    }
}
